/*
 * Shows one browse page as a seven-column grid of movies and opens a movie's detail screen when
 * one is clicked. The header set by the host decides the source: the All and recently added
 * headers both fetch the full list from the server. Recently viewed and favorites read the view
 * model directly, and any other header fetches its category by id. Every source ends in
 * setMovieList, which drops movies with hidden content ratings when that setting is on.
 */
package com.fenvirix.app.movie;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.base.BaseGridFragment;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.util.Constants;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class MovieListPageFragment extends BaseGridFragment {

    private final String TAG = "fenvirix";

    private static final int COLUMNS = 7;
    private HeaderItem header;
    private ArrayObjectAdapter adapter;
    private MovieViewModel viewModel;
    private SettingsViewModel settings;
    private int movieId;
    public AppRepository repo;
    private Disposable disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repo = AppRepository.getInstance(getActivity());

        // The adapter must exist before the host is told the data is ready and before any list
        // arrives.
        setupAdapter();

        // Tells the browse host right away that the page is ready, unless no host is set; rows
        // fill in when the list arrives.
        if (getMainFragmentAdapter().getFragmentHost() != null)
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());

        viewModel = new MovieViewModel(getActivity());
        settings = new SettingsViewModel(getActivity());

        // Header names are compared with the labels MovieGridFragment gives its rows. A null
        // header throws NullPointerException on getName, and the catch falls back to the full
        // list.
        try {
            String movieHeader = header.getName();

            if (movieHeader.equals(getString(R.string.all))) {
                getAllMovies(SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken());
            } else if (movieHeader.equals(getString(R.string.recently_added))) {
                getAllMovies(SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken());
            } else if (movieHeader.equals(getString(R.string.recently_viewed))) {
                getMoviesViewed();
            } else if (movieHeader.equals(getString(R.string.favorites))) {
                getAllFavoriteMovies();
            } else {
                // Any other header is a category row whose id is the server's category id.
                getCategoryMovieList(String.valueOf(header.getId()), SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(),repo.getToken());
            }
        } catch (NullPointerException e) {
            getAllMovies(SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken());
            Log.e(TAG, "HeaderItem cannot be null");
        }
    }

    private void getCategoryMovieList(String category, String code, String us_currentDate, String token) {
        disposable = viewModel.getCategoryMovieList(category,code, us_currentDate, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMovieList, this::handleMovieError);
    }

    private void getAllMovies(String code, String us_currentDate, String token) {
        disposable = viewModel.getMovieList(code, us_currentDate, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMovieList, this::handleMovieError);
    }

    /**
     * Favorites and recently viewed come back from the view model at once, so no subscription is
     * made and disposable stays null.
     */
    private void getAllFavoriteMovies() {
        setMovieList(viewModel.getAllFavoriteMovies());
    }

    private void getMoviesViewed() {
        setMovieList(viewModel.getMoviesViewed());
    }


    // Disposed at destroy, not stop: a list that comes while the screen is stopped is there when
    // it shows again, as onCreate asks only once.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void setupAdapter() {
        VerticalGridPresenter presenter = new VerticalGridPresenter();
        presenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(presenter);

        // The presenter gets the screen size bucket and whether the device has the leanback
        // feature.
        MoviePresenter moviePresenter = new MoviePresenter(screenSize(), isDirectToTV());
        adapter = new ArrayObjectAdapter(moviePresenter);
        setAdapter(adapter);

        // Each clicked item is cast to Movie and its id is passed on to launchMovie.
        setOnItemViewClickedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
            launchMovie(((Movie) item).getId());
        });
    }

    private boolean isDirectToTV() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private int screenSize() {
        // Masks screenLayout down to its size bucket, one of the SCREENLAYOUT_SIZE_ constants such
        // as SCREENLAYOUT_SIZE_LARGE.
        return getResources().getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    private void setMovieList(List<Movie> movieList) {

        // Walk the list backwards and insert at position 0 so the original order is kept
        for (int i = movieList.size() - 1; i >= 0; i--) {
            // Items go in front of what the adapter already holds: for A, B, C it adds C, then B,
            // then A at position 0, giving A, B, C. With hiding on, a movie whose rating is in
            // HIDDEN_CONTENT is skipped, so if C's rating is listed there the grid gets A, B.
            if (settings.getHideContent()) {
                String movieRating = movieList.get(i).getContentRating();
                List<String> noShowList = Arrays.asList(Constants.HIDDEN_CONTENT);
                if (!noShowList.contains(movieRating)) {
                    adapter.add(0,movieList.get(i));
                }
            } else {
                adapter.add(0,movieList.get(i));
            }
        }
    }

    // region error handling
    private void handleMovieError(Throwable error) {
        Toast.makeText(getActivity(), R.string.message_movies_failure, Toast.LENGTH_SHORT).show();
        Log.e(TAG, String.valueOf(error.getMessage()));
    }
    // endregion

    protected void setHeaderItem(HeaderItem header) {
        this.header = header;
    }

    // Launch MovieDetailActivity for the selected movie
    private void launchMovie(int movieId) {
        Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
        // Sends the id as a string under "movie_id", as MovieDetailFragment.playMovie also does.
        intent.putExtra("movie_id", String.valueOf(movieId));
        startActivity(intent);
    }
}
