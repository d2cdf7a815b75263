package com.fenvirix.app.util;

/**
 * Listener of ResumeDialog: play on from the saved position, or from the start.
 */
public interface ResumeDialogListener {
    void onResumeMovie();

    void onStartOver();
}
