/*
 * Builds the leanback browse screen for series, with a side navigation of page rows. onCreate
 * starts the category request, sets up branding and search, installs an empty rows adapter, and
 * registers a factory that turns each selected row into a SeriesListPageFragment carrying that
 * row's header item. When categories arrive, three fixed rows are added, then one per category,
 * and each page fragment reads its header to decide what to load.
 */
package com.fenvirix.app.series;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.model.Category;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class SeriesGridFragment extends BrowseFragment {

    private static final String TAG = "fenvirix";

    private ArrayObjectAdapter rowsAdapter;
    private Disposable categoryDisposable;
    private List<Category> categoryList;
    public AppRepository repo;
    private SeriesViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new SeriesViewModel(getActivity());
        repo = AppRepository.getInstance(getActivity());
        // The result is delivered through the main-thread scheduler, which posts it, so
        // setCategoryList runs after loadData below has created rowsAdapter.
        categoryDisposable = viewModel.getSeriesCategoryList(SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(),  repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setCategoryList, this::handleCategoryError);
        setupUi();
        loadData();


        // Every PageRow, fixed or category, is served by this same factory.
        getMainFragmentRegistry().registerFragment(PageRow.class, new PageRowFragmentFactory());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Always non-null here because onCreate assigns it. Not disposed at onStop, since the
        // request is not made again on return.
        categoryDisposable.dispose();
    }


    private void setupUi() {
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(getResources().getColor(R.color.gray_dark_1));
        setTitle(getString(R.string.series)); // Badge, when set, takes precedent
        // over title
        setSearchAffordanceColor(getResources().getColor(R.color.colorPrimaryDark));


        setOnSearchClickedListener(view -> {
            Intent intent = new Intent(getActivity(), SeriesSearchActivity.class);
            startActivity(intent);
        });

        // Paired with startEntranceTransition in loadData, which onCreate calls right after.
        prepareEntranceTransition();

    }

    private void loadData() {
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);
        startEntranceTransition();
    }

    private void setCategoryList(List<Category> categoryList) {

        this.categoryList = categoryList;


        // The fixed rows use ids 0, 1 and 2, while category rows use each category's own id; the
        // page fragment tells the fixed rows apart by name, not by id.
        HeaderItem favoritesItem = new HeaderItem(0, getString(R.string.favorites));
        HeaderItem recentViewItem = new HeaderItem(1, getString(R.string.recently_viewed));
        HeaderItem recentlyAddedItem = new HeaderItem(2, getString(R.string.recently_added));

        PageRow favorites = new PageRow(favoritesItem);
        PageRow recentView = new PageRow(recentViewItem);
        PageRow recentlyAdded = new PageRow(recentlyAddedItem);

        // Added in this order, so the side navigation lists Recently added, Recently viewed and
        // Favorites above the categories, whatever their ids.
        rowsAdapter.add(recentlyAdded);
        rowsAdapter.add(recentView);
        rowsAdapter.add(favorites);

        for(int i = 0; i < categoryList.size(); i++){
            new HeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategory());
            HeaderItem headerItem;
            // Only the language "en" gets the English category name; every other language value
            // shows the Arabic name.
            if (viewModel.getLanguage().equals("en")) {
                headerItem = new HeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategory());
            } else {
                headerItem = new HeaderItem(categoryList.get(i).getId(), categoryList.get(i).getCategoryAr());
            }
            PageRow row = new PageRow(headerItem);
            rowsAdapter.add(row);


        }

    }


    private void handleCategoryError(Throwable error) {
        Toast.makeText(getActivity(), R.string.message_category_failure, Toast.LENGTH_SHORT).show();
        // If logging the message throws, as a null message does, the throwable's toString is
        // logged instead.
        try {
            Log.e(TAG, error.getMessage());
        } catch (Exception e) {
            Log.e(TAG, error.toString());
        }
    }

    /**
     * Creates a new page fragment for each row; the header item is set right after construction
     * and before attachment, so the page's onCreate can read it.
     */
    private static class PageRowFragmentFactory extends FragmentFactory {
        PageRowFragmentFactory() {
        }

        @SuppressWarnings("deprecation")
        @Override
        public Fragment createFragment(Object rowObj) {
            // Row objects are created with a header item to provide title/icon in the
            // side nav.
            Row row = (Row) rowObj;

            SeriesListPageFragment frag = new SeriesListPageFragment();
            frag.setHeaderItem(row.getHeaderItem());


            return frag;
        }
    }

    /**
     * Wraps a SeriesListPageFragment as the browse host's main-fragment adapter.
     */
    public static class PageFragmentAdapterImpl extends MainFragmentAdapter<SeriesListPageFragment> {
        public PageFragmentAdapterImpl(SeriesListPageFragment frag) {
            super(frag);
        }
    }

}
