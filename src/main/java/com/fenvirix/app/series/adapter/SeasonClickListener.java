/*
 * Callback that SeasonAdapter runs on a click, with the season and its current adapter position.
 */
package com.fenvirix.app.series.adapter;

import com.fenvirix.app.model.Season;

public interface SeasonClickListener {
    public void handleSeasonClick(Season season, int position);
}
