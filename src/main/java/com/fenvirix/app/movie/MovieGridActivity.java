/*
 * Applies the saved language before inflating activity_movie_grid, then keeps this activity's
 * support fragment manager where other classes in the package can reach it.
 */
package com.fenvirix.app.movie;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.util.LocalHelper;

public class MovieGridActivity extends FragmentActivity {

    /**
     * Static, so it holds the manager of the most recently created instance.
     */
    private static FragmentManager fragManager;
    MovieViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel= new MovieViewModel(this);

        LocalHelper.setLocal(viewModel.getLanguage(), this);

        setContentView(R.layout.activity_movie_grid);

        fragManager = getSupportFragmentManager();
    }

    protected static FragmentManager getFragManager() {
        return fragManager;
    }
}
