/*
 * Shows one page of series as a six-column card grid inside the browse screen. onCreate builds the
 * adapter, then picks a source from the header item: the full list from the server, locally held
 * recently viewed or favorite series, or one category's series by header id. Every source ends in
 * setSeriesList, which can filter by content rating, and a click opens the detail screen.
 */
package com.fenvirix.app.series;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.VerticalGridPresenter;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.base.BaseGridFragment;
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.util.Util;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class SeriesListPageFragment extends BaseGridFragment {

    private final int COLUMNS = 6;
    private final String TAG = "fenvirix";


    private Disposable disposable;
    private SeriesViewModel viewModel;
    private ArrayObjectAdapter adapter;
    private HeaderItem headerItem;
    private SettingsViewModel settings;

    private int seriesId;

    public AppRepository repo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new SeriesViewModel(getActivity());
        settings = new SettingsViewModel(getActivity());
        repo = AppRepository.getInstance(getActivity());

        setupAdapter();

        // Reports the page ready at once, before any series arrives; cards appear later as
        // setSeriesList adds them.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());

        try {


            // Matches the header's displayed name against the three fixed row titles, so a
            // category named exactly like one of them takes that branch.
            if (headerItem.getName().equals(getString(R.string.recently_added))) {
                getLatestAdded();
            } else if (headerItem.getName().equals(getString(R.string.recently_viewed))) {
                getRecentlyViewed();
            } else if (headerItem.getName().equals(getString(R.string.favorites))) {
                getFavorites();
            }else
                getCategorySeriesList(String.valueOf(headerItem.getId()), SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(),  repo.getToken());

        } catch (NullPointerException e) {
            // A null header item throws on getName and lands here, loading the full series list; a
            // NullPointerException raised in any branch above also ends here.
            getAllSeries();
            Log.e(TAG, "HeaderItem cannot be null");
        }

    }

    private void getAllSeries() {
        disposable = viewModel.getSeriesList(SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(),  repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeriesList, this::handleSeriesError);
    }

    /**
     * Makes the same request as getAllSeries, and the page keeps the order the list arrives in.
     */
    private void getLatestAdded() {
        disposable = viewModel.getSeriesList(SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(),  repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeriesList, this::handleSeriesError);
    }

    /**
     * Reads recently viewed series synchronously from the view model, with no network call.
     */
    private void getRecentlyViewed() {
        setSeriesList(viewModel.getSeriesViewed());
    }

    private void getFavorites(){
        List<Series> favorites = viewModel.getAllFavoriteSeries();
        setSeriesList(favorites);
        disposable = Single.just(favorites)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void getCategorySeriesList(String categoryId, String code, String time, String token){
        disposable = viewModel.getCategorySeriesList(categoryId, code, time, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeriesList, this::handleSeriesError);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Not at onStop: the page's request is made in onCreate only, so a stopped page still
        // takes its answer.
        if(disposable!=null) disposable.dispose();
    }



    private void setupAdapter() {
        VerticalGridPresenter presenter = new VerticalGridPresenter();
        presenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(presenter);

        adapter = new ArrayObjectAdapter(new SeriesPresenter(screenSize(), isDirectToTV()));
        setAdapter(adapter);


        // The item is always a Series, since setSeriesList is the only code that adds to the
        // adapter.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            seriesId = ((Series) item).getId();

            launchSeries(seriesId);
        });

    }

    private boolean isDirectToTV(){
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private int screenSize() {
        return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }


    private void setSeriesList(List<Series> seriesList) {

        // Walks backwards, inserting each kept item at index 0, so the list's order survives: for
        // A, B, C it adds C, then B, then A, giving A, B, C ahead of anything already there.
        for(int i = seriesList.size() - 1; i >= 0; i--){

            // With the hide setting on, series whose content rating Util marks as hidden are
            // skipped.
            if (settings.getHideContent()) {

                if (Util.isContentRatingHidden(seriesList.get(i).getContentRating()))
                    continue;
                adapter.add(0, seriesList.get(i));
            } else{
                adapter.add(0, seriesList.get(i));
            }

        }
    }

    private void handleSeriesError(Throwable error) {
        Toast.makeText(getActivity(), R.string.message_series_failure, Toast.LENGTH_SHORT).show();
        try {
            Log.e(TAG, error.getMessage());
        } catch (Exception e) {
            Log.e(TAG, error.toString());
        }
    }

    /**
     * Must be called before onCreate, which reads the header; the grid fragment's factory does
     * this.
     */
    protected void setHeaderItem(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    /**
     * The id goes as a string extra under "series_id", the key the detail fragment's play button
     * also uses.
     */
    private void launchSeries(int seriesId) {
        Intent intent = new Intent(getActivity(), SeriesDetailActivity.class);
        intent.putExtra("series_id", String.valueOf(seriesId));
        startActivity(intent);
    }



}
