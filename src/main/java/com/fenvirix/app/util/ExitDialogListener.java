package com.fenvirix.app.util;

/**
 * Listener of ExitDialog: leave the app or stay.
 */
public interface ExitDialogListener {
    void onYesClick();

    void onNoClick();
}
