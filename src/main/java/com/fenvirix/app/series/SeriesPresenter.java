/*
 * Supplies series cards to leanback grids: each holder wraps a VideoCardView built with the screen
 * size class and TV flag given at construction, and binding casts the item to Series and passes it
 * to the card.
 */
package com.fenvirix.app.series;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.fenvirix.app.base.VideoCardView;
import com.fenvirix.app.model.Series;

public class SeriesPresenter extends Presenter {

    private final int screenSize;

    boolean isTv;

    public SeriesPresenter(int screenSize, boolean isTv) {
        super();
        this.screenSize = screenSize;
        this.isTv = isTv;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        VideoCardView videoCardView = new VideoCardView(viewGroup.getContext(), screenSize, isTv);

        return new ViewHolder(videoCardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Series series = (Series) item;
        VideoCardView view = (VideoCardView) viewHolder.view;
        view.bind(series);
    }

    /**
     * Nothing is released on unbind, so a card keeps its last series until it is bound again.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
