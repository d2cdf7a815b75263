/*
 * Shows series search results in a six-column leanback grid and opens a detail screen for the
 * clicked series. The activity hands in each new search as a Single, and setSeriesListSingle
 * subscribes to it. setSeriesList then rebuilds the adapter from the answer, dropping series whose
 * content rating appears in Constants.HIDDEN_CONTENT when the hide-content setting is on.
 */
package com.fenvirix.app.series;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.util.Constants;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class SeriesSearchFragment extends VerticalGridSupportFragment {

    private final String TAG = "fenvirix";
    private final int NUMBER_COLUMNS = 6;
    private ArrayObjectAdapter adapter;
    private Single<List<Series>> seriesListSingle;
    private List<Series> seriesList;
    private Disposable seriesDisposable;
    private SettingsViewModel settings;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (seriesDisposable != null) {
            seriesDisposable.dispose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VerticalGridPresenter presenter = new VerticalGridPresenter();
        presenter.setNumberOfColumns(NUMBER_COLUMNS);
        setGridPresenter(presenter);
        // One adapter is created here and refilled for every result. Its presenter gets the
        // screen-size bucket and whether the device is a TV.
        adapter = new ArrayObjectAdapter(new SeriesPresenter(screenSize(), isDirectToTV()));

        settings = new SettingsViewModel(getActivity());

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Series series = (Series) item;
            Intent intent = new Intent(getActivity(), SeriesDetailActivity.class);
            // The id travels as a String under "series_id", so the detail screen has to read it as
            // a string.
            intent.putExtra("series_id", String.valueOf(series.getId()));
            startActivity(intent);
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * True on devices that declare the leanback (TV) feature; it needs an attached activity.
     */
    private boolean isDirectToTV() {
        final PackageManager packageManager = getActivity().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Keeps only the screen-size bits, giving a value such as
     * Configuration.SCREENLAYOUT_SIZE_LARGE.
     */
    private int screenSize() {
        return getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Results are observed on the main thread because the adapter is touched. A new search disposes
     * the previous one, so a slower earlier answer cannot replace the newer list; onDestroy
     * disposes the last, so a search left running shows on return.
     */
    protected void setSeriesListSingle(Single<List<Series>> seriesListSingle) {
        this.seriesListSingle = seriesListSingle;

        if (seriesDisposable != null) {
            seriesDisposable.dispose();
        }

        this.seriesDisposable = seriesListSingle
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeriesList, this::handleSeriesError);
    }

    /**
     * Clears and refills the shared adapter, so the grid matches the latest answer, and an empty
     * list leaves an empty grid. For example, with hiding on and three series, one of them rated
     * with a value from HIDDEN_CONTENT, two cells appear.
     */
    private void setSeriesList(List<Series> seriesList) {
        this.seriesList = seriesList;

        adapter.clear();
        for (int position = 0; position < this.seriesList.size(); position++) {
            // The hide setting is read again for each series rather than once per list.
            if (settings.getHideContent()) {
                String contentRating = this.seriesList.get(position).getContentRating();
                List<String> hiddenContentRatings = Arrays.asList(Constants.HIDDEN_CONTENT);

                if (!hiddenContentRatings.contains(contentRating)) {
                    adapter.add(this.seriesList.get(position));
                }

            } else {
                adapter.add(this.seriesList.get(position));
            }
        }
        // Attaches the filled adapter to the grid; repeated calls pass the same instance.
        setAdapter(adapter);
    }

    /**
     * The error is not inspected; any failure shows one toast.
     */
    private void handleSeriesError(Throwable error) {
        Toast.makeText(getActivity(), getString(R.string.message_series_failure), Toast.LENGTH_SHORT).show();
    }
}
