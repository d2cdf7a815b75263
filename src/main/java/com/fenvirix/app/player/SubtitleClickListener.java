/*
 * Callback that receives a chosen subtitle and its row position.
 */
package com.fenvirix.app.player;

import com.fenvirix.app.model.Subtitle;

public interface SubtitleClickListener {
    void handleSubtitleClick(Subtitle subtitle, int pos);
}
