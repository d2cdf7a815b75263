/*
 * Shows the movie home screen; everything on it comes from activity_movie_home, as the activity
 * adds nothing else.
 */
package com.fenvirix.app.movie;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvirix.app.R;

public class MovieHomeActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movie_home);

    }
}
