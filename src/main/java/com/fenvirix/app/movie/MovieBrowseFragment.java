/*
 * Fills a leanback browse screen with movies grouped into rows by category. onAttach asks the view
 * model for categories at once and for movies 500 ms later, and both replies come back on the main
 * thread. setCategoryList builds row 0 for all movies plus one row per category and wires them to
 * the screen. setMovieList then adds each movie to row 0 and to the row whose title matches its
 * category. Movies that arrive before the categories wait in pendingMovies, and clicking a card
 * opens the detail screen with the movie id.
 */
package com.fenvirix.app.movie;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.MovieCategory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovieBrowseFragment extends BrowseSupportFragment implements OnItemViewSelectedListener {
    /**
     * Keyed 0 to n, where key 0 is the all-movies row and key i+1 is the row for categoryList
     * entry i. It stays null until the categories arrive, and setMovieList uses that null as its
     * signal.
     */
    private SparseArray<CategoryRow> rows;
    private ArrayObjectAdapter rowsAdapter;
    private Map<Integer, String> categoryMap = new HashMap<>();
    /**
     * Maps a category name to its row, so a movie lands in a category row only when its category
     * string equals a key here exactly.
     */
    private Map<String, CategoryRow> categoryRowMap = new HashMap<>();
    private List<MovieCategory> categoryList;
    /** Movies that came before the categories; setCategoryList puts them in the rows. */
    private List<Movie> pendingMovies;
    /**
     * Stays null until the delayed runnable runs, which is why onDestroy checks it.
     */
    private Disposable disposable;
    private Disposable categoryDisposable;
    private MovieViewModel viewModel;
    private AppRepository repo;
    private final String TAG = "fenvirix";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        viewModel = new MovieViewModel(getActivity());
        repo = AppRepository.getInstance(context);
        categoryDisposable = viewModel.getCategoryList(
                SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken()
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setCategoryList, this::handleCategoryError);

        // movies are requested a little after the categories
        Handler handler = new Handler();
        // The activation code, date and token for this request are read when the runnable runs,
        // not at attach time. The no-argument Handler posts to the looper of the calling thread.
        Runnable runnable = () -> disposable = viewModel.getMovieList(
                SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken()
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMovieList, this::handleMovieError);
        // The delay only makes it likely that movies arrive second; if they still come first,
        // setMovieList parks them in pendingMovies.
        handler.postDelayed(runnable, 500);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBrandColor(ContextCompat.getColor(getActivity(), R.color.primary_transparent));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        repo = AppRepository.getInstance(getActivity());
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // The cast holds because setMovieList is the only place that adds items to the row
            // adapters, and it adds only Movie objects.
            Movie movie = (Movie) item;
            Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
            // The id travels as a String extra, so id 42 is sent as "42".
            intent.putExtra("movie_id", String.valueOf(movie.getId()));
            startActivity(intent);
        });
    }




    /**
     * Both subscriptions are disposed so their callbacks stop reaching this fragment. Replies
     * that come while the screen is stopped still fill the rows, as onAttach asks only once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is null if the delayed request has not started yet.
        if (disposable != null) {
            disposable.dispose();
        }
        if (categoryDisposable != null) {
            categoryDisposable.dispose();
        }
    }



    private int screenSize() {
        // Keeps only the size bits, so a large screen gives SCREENLAYOUT_SIZE_LARGE, which
        // MovieCardView compares against.
        return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    private void createDataRows() {
        rows = new SparseArray<>();
        // One presenter serves every row, so all cards share the same screen size and TV choice.
        MoviePresenter moviePresenter = new MoviePresenter(screenSize(), isDirectToTV());

        // Row 0 holds all movies and gets id 0 and page 0.
        rows.put(0, (new CategoryRow()).setId(0)
                .setAdapter(new ArrayObjectAdapter(moviePresenter))
                .setTitle(getString(R.string.all))
                .setPage(0));

        // The category at index i becomes row key, id and page i+1, so three categories give keys
        // 0 to 3.
        for (int i = 0; i < categoryList.size(); i++) {
            CategoryRow row =  new CategoryRow();
            // If two categories share a name, the later row replaces the earlier one in this map,
            // and the earlier row stays empty.
            categoryRowMap.put(categoryList.get(i).getCategory(), row);
            rows.put(i + 1, row.setId(i + 1)
                    .setAdapter(new ArrayObjectAdapter(moviePresenter))
                    .setTitle(categoryList.get(i).getCategory())
                    .setPage(i + 1));
        }
    }


    private boolean isDirectToTV() {
        return getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Builds a list row with a header for each category row and sets them as the adapter
     */
    private void createRows() {
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        for (int i = 0; i < rows.size(); i++) {
            // Using the key as an index works only because the keys run from 0 to n with no gaps.
            CategoryRow categoryRow = rows.get(i);
            // The header id equals the row id.
            HeaderItem headerItem = new HeaderItem(categoryRow.getId(), categoryRow.getTitle());
            ArrayObjectAdapter adapter = categoryRow.getAdapter();
            ListRow listRow = new ListRow(headerItem, adapter);
            rowsAdapter.add(listRow);
        }
        setAdapter(rowsAdapter);
        // Selection callbacks go to onItemSelected below.
        setOnItemViewSelectedListener(this);
    }

    private void setMovieList(List<Movie> movies) {
        // No rows yet means the categories have not arrived, so the list is held here and replayed
        // by setCategoryList.
        if (rows == null) {
            pendingMovies = movies;
            return;
        }
        CategoryRow row = rows.get(0);
        // page counts the movie batches added to row 0, starting from 0.
        row.setPage(row.getPage() + 1);

        for (Movie movie : movies) {
            row.getAdapter().add(movie);

            // A movie whose category matches no row appears only in row 0.
            if (categoryRowMap.containsKey(movie.getCategory())) {
                categoryRowMap.get(movie.getCategory()).getAdapter().add(movie);
            }
        }
    }

    private void handleMovieError(Throwable throwable) {
        Toast.makeText(getActivity(), R.string.message_movie_failure, Toast.LENGTH_SHORT).show();
        // String.valueOf turns a null message into the text "null" before logging.
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    private void setCategoryList(List<MovieCategory> categoryList) {
        this.categoryList = categoryList;

        // Builds a map from category id to name.
        for (int i = 0; i < this.categoryList.size(); i++) {
            categoryMap.put(this.categoryList.get(i).getId(), this.categoryList.get(i).getCategory());
        }

        // The rows must exist before createRows reads them and before pending movies are replayed
        // into them.
        createDataRows();
        createRows();
        if (pendingMovies != null) {
            setMovieList(pendingMovies);
        }

        prepareEntranceTransition();
    }

    private void handleCategoryError(Throwable throwable) {
        Toast.makeText(getActivity(), R.string.message_category_failure, Toast.LENGTH_SHORT).show();
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    /**
     * Called when an item is selected; nothing is done with a selected Movie
     *
     * @param itemViewHolder : ViewHolder of the Presenter
     * @param item : Movie instance
     * @param rowViewHolder : ViewHolder of the row
     * @param row : the current ListRow
     */
    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Movie) {
            Movie movie = (Movie) item;
        }
    }

}
