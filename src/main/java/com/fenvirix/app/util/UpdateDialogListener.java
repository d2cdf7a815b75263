package com.fenvirix.app.util;

/**
 * Listener of UpdateDialog: download the new version, or go on without it.
 */
public interface UpdateDialogListener {
    void onUpdateClick();

    void onCancelClick();
}
