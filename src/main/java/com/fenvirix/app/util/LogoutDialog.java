package com.fenvirix.app.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenvirix.app.R;

/**
 * Asks whether to log out. The caller dismisses it on No; Yes clears the task it is shown in.
 */
public class LogoutDialog extends DialogFragment {
    private LogoutDialogListener listener;

    public LogoutDialog() {
        // The layout is the whole dialog; no title bar above it.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void setListener(LogoutDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choice, container, false);
        ((TextView) view.findViewById(R.id.choice_message)).setText(R.string.logout_dialog_message);
        view.findViewById(R.id.choice_yes).setOnClickListener(v -> listener.onYesClick());
        view.findViewById(R.id.choice_no).setOnClickListener(v -> listener.onNoClick());
        return view;
    }
}
