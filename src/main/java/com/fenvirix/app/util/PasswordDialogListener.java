package com.fenvirix.app.util;

/**
 * Listener of PasswordDialog: the typed PIN matched, did not match, or the dialog was left.
 */
public interface PasswordDialogListener {
    void onPasswordSuccess();

    void onPasswordFailure();

    void onPasswordCancelled();
}
