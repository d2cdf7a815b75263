package com.fenvirix.app.util;

/**
 * Fixed lists the app checks against.
 */
public class Constants {
    /**
     * Content ratings that parental control hides or puts behind the PIN.
     */
    public static final String[] HIDDEN_CONTENT = {"R", "NC-17", "+18"};

    /**
     * Language codes the settings can save: English, Arabic and Hebrew.
     */
    public static final String[] LANGUAGES = {"en", "ar", "he"};
}
