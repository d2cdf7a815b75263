/*
 * Lets the user pick English or Arabic with two checkboxes that act as a pair of exclusive
 * choices, starting from the language stored in the settings view model. Each checkbox click
 * records a pending language code ("en" or "ar") in a field. Save writes that code back to the
 * view model and passes it to the listener. Cancel only notifies the listener.
 */
package com.fenvirix.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SettingsViewModel;

public class LanguageFragment extends Fragment {
    /**
     * Host to notify on save or cancel, set through the constructor or the setter; save and cancel
     * both call it.
     */
    private OnFragmentDismissedListener listener;

    private SettingsViewModel viewModel;

    private CheckBox englishCheckBox;
    private CheckBox arabicCheckBox;
    /**
     * Pending selection: it starts as the stored code, each checkbox click overwrites it, and save
     * writes it out.
     */
    private String language;

    public LanguageFragment() {}

    public LanguageFragment(OnFragmentDismissedListener listener) {
        this.listener = listener;
    }

    public void setFragmentListener(OnFragmentDismissedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);

        // A new view model bound to the host activity is made each time the view is built.
        viewModel = new SettingsViewModel(getActivity());

        Button save = view.findViewById(R.id.button_save);
        Button cancel = view.findViewById(R.id.button_cancel);
        englishCheckBox = view.findViewById(R.id.checkbox_english);
        arabicCheckBox = view.findViewById(R.id.checkbox_arabic);

        save.setOnClickListener(v -> save(v));
        cancel.setOnClickListener(v -> cancel(v));
        englishCheckBox.setOnClickListener(v -> selectEnglish(v));
        // These click handlers uncheck the other box, so at most one language appears ticked.
        arabicCheckBox.setOnClickListener(v -> selectArabic(v));

        language = viewModel.getLanguage();
        // With no stored language both boxes stay unchecked.
        if(language != null) {
            setStoredLanguage(language);
        }
        return view;
    }

    private void setStoredLanguage(String language) {
        // Only "en" and "ar" tick a box; any other code leaves both unchecked.
        switch (language) {
            case "en":
                englishCheckBox.setChecked(true);
                break;
            case "ar":
                arabicCheckBox.setChecked(true);
                break;
        }
    }

    public void selectEnglish(View view) {
        if(arabicCheckBox.isChecked()) {
            arabicCheckBox.setChecked(false);
        }
        language = "en";
    }

    public void selectArabic(View view) {
        if(englishCheckBox.isChecked()) {
            englishCheckBox.setChecked(false);
        }
        language = "ar";
    }

    public void save(View view) {
        viewModel.setLanguage(language);
        // The listener gets the chosen code so it can apply it; SettingsActivity stores it again
        // and restarts itself.
        listener.fragmentSaved(this, language);
    }

    public void cancel(View view) {
        listener.fragmentCancelled(this);
    }
}
