/*
 * Hosts the series grid screen, applying the saved language before the layout is inflated and
 * exposing its fragment manager through a static field.
 */
package com.fenvirix.app.series;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.util.LocalHelper;

public class SeriesGridActivity extends FragmentActivity {

    private SeriesViewModel viewModel;
    private static FragmentManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new SeriesViewModel(this);
        LocalHelper.setLocal(viewModel.getLanguage(), this);
        setContentView(R.layout.activity_series_grid);
        manager = getSupportFragmentManager();
    }


    /**
     * Returns the manager of the most recently created instance, or null before any onCreate has
     * run.
     */
    public static FragmentManager getFragManager(){
        return manager;
    }
}
