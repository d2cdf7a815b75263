/*
 * Builds the leanback browse screen for movies: a header list where each header is a PageRow, plus
 * a page fragment for the selected header. onCreate sets up the UI and an empty rows adapter,
 * registers PageRowFragmentFactory for PageRow, then asks the view model for categories. When the
 * categories arrive on the main thread, setCategoryList adds the fixed rows and one row per
 * category. Each selected row becomes a MovieListPageFragment, which gets the row's header and
 * decides from it what to load.
 */
package com.fenvirix.app.movie;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.base.IconHeaderItem;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.model.MovieCategory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class MovieGridFragment extends BrowseFragment {

    private final String TAG = "fenvirix";

    private ArrayObjectAdapter rowsAdapter;
    private MovieViewModel viewModel;
    private List<MovieCategory> categoryList;
    private Disposable categoryDisposable;
    private AppRepository repo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: setupUi prepares the entrance transition, and loadData starts it once the
        // adapter is set.
        setupUi();
        loadData();

        repo = AppRepository.getInstance(getActivity());

        // Without this registration the browse fragment cannot make a page for a PageRow header.
        getMainFragmentRegistry().registerFragment(PageRow.class, new PageRowFragmentFactory());

        viewModel = new MovieViewModel(getActivity());
        // The rows adapter is already set, so rows added when categories arrive show in place.
        categoryDisposable = viewModel.getCategoryList(SplashActivity.codeActive(getActivity()),SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setCategoryList, this::handleCategoryError);
    }

    // Disposed at destroy, not stop: categories that come while the screen is stopped are there
    // when it shows again, as onCreate asks only once.
    @Override
    public void onDestroy() {
        super.onDestroy();
        categoryDisposable.dispose();
    }

    private void setupUi() {

        // set headers state to shown
        setHeadersState(HEADERS_ENABLED);

        // Set backButtonPressed
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(getResources().getColor(R.color.gray_dark_1));

        // set title
        setTitle(getString(R.string.activity_movie_list));

        // set search icon color
        setSearchAffordanceColor(getResources().getColor(R.color.colorPrimaryDark));
        setOnSearchClickedListener(view -> startActivity(new Intent(getActivity(), MovieSearchActivity.class)));

        prepareEntranceTransition();
    }

    private void loadData() {

        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        setAdapter(rowsAdapter);

        startEntranceTransition();
    }

    private void setCategoryList(List<MovieCategory> list) {
        categoryList = list;

        // Ids 0 to 3 are for the fixed rows. MovieListPageFragment tells these rows apart by name,
        // not id, so these labels must match the strings it compares with.
        HeaderItem allItem = new HeaderItem(0, getString(R.string.all));
        HeaderItem favItem = new HeaderItem(1, getString(R.string.favorites));
        HeaderItem addedItem = new HeaderItem(2, getString(R.string.recently_added));
        HeaderItem watchedItem = new HeaderItem(3, getString(R.string.recently_viewed));

        PageRow all = new PageRow(allItem);
        PageRow fav = new PageRow(favItem);
        PageRow added = new PageRow(addedItem);
        PageRow watched = new PageRow(watchedItem);

        // Rows appear in this order: recently added, recently viewed, favorites, each category,
        // then All last, which is created above but added after the loop.
        rowsAdapter.add(added);
        rowsAdapter.add(watched);
        rowsAdapter.add(fav);

        for (int i = 0; i < categoryList.size(); i++) {
            HeaderItem categoryHeader = null;
            // The label is the English name when the language is "en" and the Arabic name
            // otherwise, but the icon test always reads the English name. For example, "Kids
            // Movies" gets ic_kids in both languages, and a name holding both words gets
            // ic_ramadan because that test runs first.
            if(viewModel.getLanguage().equals("en")) {
                if (categoryList.get(i).getCategory().toLowerCase().contains("ramadan"))
                    categoryHeader = new IconHeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategory(), R.drawable.ic_ramadan);
                else if (categoryList.get(i).getCategory().toLowerCase().contains("kids"))
                    categoryHeader = new IconHeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategory(), R.drawable.ic_kids);
                else
                    categoryHeader = new HeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategory());

            } else {
                if (categoryList.get(i).getCategory().toLowerCase().contains("ramadan"))
                    categoryHeader = new IconHeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategoryAr(), R.drawable.ic_ramadan);
                else if (categoryList.get(i).getCategory().toLowerCase().contains("kids"))
                    categoryHeader = new IconHeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategoryAr(), R.drawable.ic_kids);
                else
                    categoryHeader = new HeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategoryAr());
            }


            // Each category row keeps the server's category id, which MovieListPageFragment sends
            // when it fetches that category.
            PageRow menu = new PageRow(categoryHeader);
            rowsAdapter.add(menu);
        }

        rowsAdapter.add(all);
    }

    // region error handling
    private void handleCategoryError(Throwable error) {
        // On failure no rows are added, not even the fixed ones, so the adapter stays empty.
        Toast.makeText(getActivity(), R.string.message_category_failure, Toast.LENGTH_SHORT).show();
        Log.e(TAG, String.valueOf(error.getMessage()));
    }
    // endregion

    private static class PageRowFragmentFactory extends FragmentFactory {
        PageRowFragmentFactory() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public Fragment createFragment(Object rowObj) {
            // Makes a new MovieListPageFragment for each row and gives it the row's header, which
            // that fragment reads in its onCreate.
            Row row = (Row) rowObj;
            MovieListPageFragment movieListPageFragment = new MovieListPageFragment();
            movieListPageFragment.setHeaderItem(row.getHeaderItem());
            return movieListPageFragment;
        }
    }

    /**
     * Wraps a MovieListPageFragment as the main-fragment adapter that BrowseFragment uses to work
     * with a page.
     */
    @SuppressWarnings("unchecked")
    public static class PageFragmentAdapterImpl extends BrowseFragment.MainFragmentAdapter<MovieListPageFragment> {
        public PageFragmentAdapterImpl(MovieListPageFragment fragment) {
            super(fragment);
        }

    }
}
