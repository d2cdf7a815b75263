/*
 * Shows movie search results in a six-column Leanback grid of movie cards and opens the detail
 * screen for a clicked movie. The host activity hands it a Single for each search through
 * setMovieListSingle. The result is observed on the main thread, filtered by content rating when
 * the hide-content setting is on, and loaded into one shared adapter that is set on the grid.
 * Failures show a toast.
 */
package com.fenvirix.app.movie;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.util.Constants;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class MovieSearchFragment extends VerticalGridSupportFragment {

    private final String TAG = "fenvirix";
    private final int NUMBER_COLUMNS = 6;
    private Disposable movieDisposable;
    private ArrayObjectAdapter adapter;
    private SettingsViewModel settings;
    private List<Movie> movieList;
    private Single<List<Movie>> movieListSingle;

    // Disposed at destroy, not stop: results that come while the screen is stopped are there when
    // it shows again.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (movieDisposable != null) movieDisposable.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUMBER_COLUMNS);
        setGridPresenter(gridPresenter);

        // Card size comes from the screen size class and from whether the device has the leanback
        // feature.
        adapter = new ArrayObjectAdapter(new MoviePresenter(screenSize(), isDirectToTV()));
        settings = new SettingsViewModel(getActivity());

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Movie movie = (Movie) item;
            Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
            // The id is sent as a String extra under movie_id.
            intent.putExtra("movie_id", String.valueOf(movie.getId()));
            startActivity(intent);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private boolean isDirectToTV() {
        PackageManager packageManager = getActivity().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private int screenSize() {
        // Masking keeps only the size class bits, which give one of the
        // Configuration.SCREENLAYOUT_SIZE_ constants, such as SCREENLAYOUT_SIZE_LARGE.
        return getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Must be called after onCreate, since the results go into the adapter and settings created
     * there.
     */
    protected void setMovieListSingle(Single<List<Movie>> movieListSingle) {
        this.movieListSingle = movieListSingle;
        // drop the previous search so a late result cannot replace a newer one
        if (this.movieDisposable != null) this.movieDisposable.dispose();
        this.movieDisposable = this.movieListSingle.observeOn(AndroidSchedulers.mainThread()).subscribe(this::setMovieList, this::handleMovieError);
    }

    /**
     * Rebuilds the grid for each result. With hiding on, a movie whose rating is listed in
     * Constants.HIDDEN_CONTENT is skipped, so of three movies with one hidden rating, two are
     * shown; with hiding off, every movie is added in order.
     */
    private void setMovieList(List<Movie> movies) {
        this.movieList = movies;
        adapter.clear(); // used to clear adapter items on new list search.
        for (int i = 0; i < movieList.size(); i++) {
            if (settings.getHideContent()) {
                String movieRate = movieList.get(i).getContentRating();
                if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(movieRate)) {
                    adapter.add(movieList.get(i));
                }
            } else {
                adapter.add(movieList.get(i));
            }
        }
        // The same adapter is set each time, which also attaches it on the first result; until
        // then the grid has no adapter.
        setAdapter(adapter);
    }

    private void handleMovieError(Throwable t) {
        Toast.makeText(getActivity(), R.string.message_movies_failure, Toast.LENGTH_SHORT).show();
    }
}
