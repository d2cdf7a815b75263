package com.fenvirix.app.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app. Every instance reads and writes the same preferences file, so a
 * value put through one is seen by all.
 */
public class PreferenceHandler {
    private static final String PREFS_NAME = "showtv_prefs";
    private final SharedPreferences prefs;

    public PreferenceHandler(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never stored or has been removed.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void removeString(String key) {
        prefs.edit().remove(key).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
