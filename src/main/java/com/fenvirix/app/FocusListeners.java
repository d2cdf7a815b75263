/*
 * Callback with one method, called to tell the implementer to take focus.
 */
package com.fenvirix.app;

public interface FocusListeners {
        void onsetFocus();
}
