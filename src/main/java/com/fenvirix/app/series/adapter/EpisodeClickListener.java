/*
 * Callback that EpisodeAdapter runs after a click, with the chosen episode and its row position.
 */
package com.fenvirix.app.series.adapter;

import com.fenvirix.app.model.Episode;

public interface EpisodeClickListener {
    public void handleEpisodeClick(Episode episode, int position);
}
