/*
 * Callbacks a settings fragment uses to tell its host it was saved or cancelled.
 */
package com.fenvirix.app.settings;

import androidx.fragment.app.Fragment;

public interface OnFragmentDismissedListener {
    void fragmentSaved(Fragment frag, String language);
    void fragmentSaved(Fragment frag);
    void fragmentCancelled(Fragment frag);
}
