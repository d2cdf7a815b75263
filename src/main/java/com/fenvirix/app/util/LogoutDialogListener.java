package com.fenvirix.app.util;

/**
 * Listener of LogoutDialog: log out or stay.
 */
public interface LogoutDialogListener {
    void onYesClick();

    void onNoClick();
}
