/*
 * Shows a single checkbox bound to the stored hide-content setting and writes the checkbox state
 * back only after a PIN check. Save opens a PasswordDialog with this fragment as its listener,
 * shown through SettingsActivity's static fragment manager. The dialog then calls one of the three
 * PasswordDialogListener methods here: success persists the setting and shows a confirmation,
 * failure shows an error, and cancel does nothing. Cancel tells the host listener to remove the
 * fragment.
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
import com.fenvirix.app.util.PasswordDialog;
import com.fenvirix.app.util.PasswordDialogListener;
import com.fenvirix.app.util.Util;

public class ParentalFragment extends Fragment implements PasswordDialogListener {
    private final String TAG = "fenvirix";
    private OnFragmentDismissedListener listener;
    private SettingsViewModel viewModel;
    private CheckBox checkbox;
    private PasswordDialog dialog;

    public ParentalFragment() {}

    public ParentalFragment(OnFragmentDismissedListener listener) {
        this.listener = listener;
    }

    public void setFragmentListener(OnFragmentDismissedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parental, container, false);

        viewModel = new SettingsViewModel(getActivity());

        Button save = view.findViewById(R.id.button_save);
        Button cancel = view.findViewById(R.id.button_cancel);
        checkbox = view.findViewById(R.id.checkbox);

        save.setOnClickListener(v -> {
            dialog = new PasswordDialog();
            dialog.setListener(this);
            // The static manager is set in SettingsActivity.onCreate, so that activity must have
            // been created before this is shown.
            dialog.show(SettingsActivity.getFragManager(), "fragment_password");
        });

        cancel.setOnClickListener(v -> listener.fragmentCancelled(this));

        // The checkbox opens on the stored value, so an unchanged save rewrites the same value.
        checkbox.setChecked(viewModel.getHideContent());
        return view;
    }

    private void savePassword() {
        // The checked state maps straight onto the stored flag: ticked stores true, unticked
        // stores false.
        if(checkbox.isChecked()) {
            viewModel.setHideContent(true);
        } else {
            viewModel.setHideContent(false);
        }
    }

    @Override
    public void onPasswordSuccess() {
        // The setting is persisted only after the PIN is accepted; the host listener is not
        // called, so the fragment stays on screen.
        savePassword();
        Util.createDialog(getActivity(),"Success", "Settings Saved")
                .show();
    }

    @Override
    public void onPasswordFailure() {
        Util.createDialog(getActivity(), "Wrong PIN", "The PIN you entered is incorrect")
                .show();
    }

    @Override
    public void onPasswordCancelled() { }
}
