package com.fenvirix.app.util;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Calls onChange with the text once it has stayed unchanged for the delay, so a search starts
 * after typing pauses rather than on every key. onChange runs on the main thread. Emptied text is
 * not reported: the screens empty fields themselves (a search screen clears the other field), and
 * that field must not answer by clearing the one being typed in.
 */
public abstract class OnTextChangeListener implements TextWatcher {
    // The pause the search screens ask for.
    private static final int DEFAULT_DELAY = 700;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int delay;
    private String text;
    private final Runnable notifyChange = () -> onChange(text);

    public OnTextChangeListener() {
        this(DEFAULT_DELAY);
    }

    public OnTextChangeListener(int delay) {
        this.delay = delay;
    }

    public abstract void onChange(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        text = s.toString();
        handler.removeCallbacks(notifyChange);
        if (!text.isEmpty()) {
            handler.postDelayed(notifyChange, delay);
        }
    }
}
