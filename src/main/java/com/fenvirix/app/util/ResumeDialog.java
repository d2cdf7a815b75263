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
 * Asks whether a partly watched video goes on from where it stopped or starts over. It closes
 * itself, and the player waits for one of the two answers before it prepares.
 */
public class ResumeDialog extends DialogFragment {
    private ResumeDialogListener listener;

    public ResumeDialog() {
        // The layout is the whole dialog; no title bar above it.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void setListener(ResumeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choice, container, false);
        ((TextView) view.findViewById(R.id.choice_message)).setText(R.string.resume_dialog_message);
        Button resume = view.findViewById(R.id.choice_yes);
        resume.setText(R.string.resume_dialog_resume);
        resume.setOnClickListener(v -> {
            dismiss();
            listener.onResumeMovie();
        });
        Button startOver = view.findViewById(R.id.choice_no);
        startOver.setText(R.string.resume_dialog_start_over);
        startOver.setOnClickListener(v -> {
            dismiss();
            listener.onStartOver();
        });
        return view;
    }

    /**
     * Back starts from the beginning, so playback never stays unprepared.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onStartOver();
    }
}
