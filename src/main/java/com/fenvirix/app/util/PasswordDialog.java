package com.fenvirix.app.util;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;

/**
 * Asks for the parental PIN and checks it against the stored one. It closes itself and reports
 * success, failure, or cancel (the Cancel button or Back).
 */
public class PasswordDialog extends DialogFragment {
    private PasswordDialogListener listener;

    public PasswordDialog() {
        // The layout is the whole dialog; no title bar above it.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_password, container, false);
        EditText pin = view.findViewById(R.id.password_pin);
        view.findViewById(R.id.password_ok).setOnClickListener(v -> {
            boolean correct = pin.getText().toString()
                    .equals(AppRepository.getInstance(requireContext()).getPassword());
            dismiss();
            if (correct) {
                listener.onPasswordSuccess();
            } else {
                listener.onPasswordFailure();
            }
        });
        view.findViewById(R.id.password_cancel).setOnClickListener(v -> {
            dismiss();
            listener.onPasswordCancelled();
        });
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onPasswordCancelled();
    }
}
