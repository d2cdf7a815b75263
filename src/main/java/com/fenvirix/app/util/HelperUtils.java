/*
 * Caches the display's pixel size in two static fields and hides the soft keyboard for a view.
 */
package com.fenvirix.app.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen size in pixels, read once by initDisplaySize, and a keyboard helper.
 */
public class HelperUtils {
    /**
     * Both are 0 until initDisplaySize runs and keep that call's values afterwards.
     */
    public static int DEVICE_SCREEN_WIDTH;
    public static int DEVICE_SCREEN_HEIGHT;

    public static void initDisplaySize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        DEVICE_SCREEN_WIDTH = metrics.widthPixels;
        DEVICE_SCREEN_HEIGHT = metrics.heightPixels;
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token selects the window whose keyboard is hidden, so the view must be
        // attached.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
