/*
 * Shows one card-style button: onCreateView inflates the card layout, finds the icon and text
 * views and fills them from the stored text and drawable resource id. Those two values must be set
 * first, through the two-argument constructor, initialize or the setters, because they are applied
 * only while the view is being created.
 */
package com.fenvirix.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ButtonFragment extends Fragment {
    private final String TAG = "fenvirix";
    private String arabicString;
    private int drawableResource;
    private ImageView buttonImage;
    private TextView arabicText;

    public ButtonFragment() {}

    public ButtonFragment(String arabicString, int drawableResource) {
        // Views are not created yet; setupUi applies these values in onCreateView
        this.arabicString = arabicString;
        this.drawableResource = drawableResource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_button, container, false);

        buttonImage = view.findViewById(R.id.icon_button);
        arabicText = view.findViewById(R.id.text_arabic);

        // A failure while filling the views, such as a drawable id that was never set and is still
        // 0, is logged instead of thrown, so the inflated card is still returned.
        try {
            setupUi();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return view;
    }

    public void initialize(String arabicString, int drawableResource) {
        this.arabicString = arabicString;
        this.drawableResource = drawableResource;
    }

    public void setArabicString(String arabicString) {
        this.arabicString = arabicString;
    }

    public void setDrawableResource(int drawableResource) {
        this.drawableResource = drawableResource;
    }

    private void setupUi() {
        arabicText.setText(arabicString);
        buttonImage.setImageDrawable(getActivity().getResources().getDrawable(drawableResource));
    }

}
