package com.fenvirix.app.util;

/**
 * Listener of ClearCacheDialog: clear the cache or not.
 */
public interface ClearCacheDialogListener {
    void onYesClick();

    void onNoClick();
}
