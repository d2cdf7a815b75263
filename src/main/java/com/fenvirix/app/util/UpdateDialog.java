package com.fenvirix.app.util;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenvirix.app.R;

/**
 * Offers a new version. Update leaves the dialog open while the download runs; the caller
 * dismisses it on Cancel. A mandatory update has no Cancel and ignores Back.
 */
public class UpdateDialog extends DialogFragment {
    private UpdateDialogListener listener;
    private boolean manditoryUpdate;

    public UpdateDialog() {
        // The layout is the whole dialog; no title bar above it.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void setListener(UpdateDialogListener listener) {
        this.listener = listener;
    }

    public void setManditoryUpdate(boolean manditoryUpdate) {
        this.manditoryUpdate = manditoryUpdate;
        setCancelable(!manditoryUpdate);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choice, container, false);
        ((TextView) view.findViewById(R.id.choice_message))
                .setText(manditoryUpdate ? R.string.update_dialog_message_mandatory : R.string.update_dialog_message);
        Button update = view.findViewById(R.id.choice_yes);
        update.setText(R.string.update_dialog_update);
        update.setOnClickListener(v -> listener.onUpdateClick());
        Button cancel = view.findViewById(R.id.choice_no);
        cancel.setText(R.string.update_dialog_cancel);
        cancel.setVisibility(manditoryUpdate ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> listener.onCancelClick());
        return view;
    }

    /**
     * Back counts as Cancel, so the splash screen goes on instead of waiting.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancelClick();
    }
}
