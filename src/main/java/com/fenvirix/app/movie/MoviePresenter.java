/*
 * Turns Movie items into MovieCardView cards for a Leanback list, passing the screen size and TV
 * flag given at construction to each new card; binding hands the movie to its card, and unbinding
 * has nothing to release.
 */
package com.fenvirix.app.movie;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.fenvirix.app.model.Movie;

public class MoviePresenter extends Presenter {

    int screenSize;
    boolean isTv;

    public MoviePresenter(int screenSize, boolean isTv) {
        this.screenSize = screenSize;
        this.isTv = isTv;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        return new ViewHolder(new MovieCardView(viewGroup.getContext(), screenSize, isTv));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items must be Movie objects; anything else fails this cast.
        Movie movie = (Movie) item;
        MovieCardView movieCardView = (MovieCardView) viewHolder.view;
        //bind the movie to its card view
        movieCardView.bind(movie);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to unbind
    }
}
