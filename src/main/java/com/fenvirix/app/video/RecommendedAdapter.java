package com.fenvirix.app.video;

import com.fenvirix.app.model.Video;

import java.util.List;

/**
 * Recommended movies or series on a detail screen, shown as the same cards as the favourites.
 */
public class RecommendedAdapter extends FavAdapter {

    public RecommendedAdapter(RecommendedClickListener listener, List<? extends Video> videoList) {
        super(listener, videoList);
    }
}
