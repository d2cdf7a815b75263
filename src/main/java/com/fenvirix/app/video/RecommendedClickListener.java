/*
 * Callback type RecommendedAdapter takes, with one method receiving a Video.
 */
package com.fenvirix.app.video;

import com.fenvirix.app.model.Video;

public interface RecommendedClickListener {
    void handleRecommendedClick(Video video);
}
