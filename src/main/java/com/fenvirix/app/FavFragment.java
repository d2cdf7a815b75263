/*
 * Shows favourite videos in a five-column grid and opens the matching detail screen on click. The
 * FavAdapter receives the list held by videoList at the moment the view is created, so setItems
 * has to be called before onCreateView; a later call only replaces the field.
 */
package com.fenvirix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Video;
import com.fenvirix.app.movie.MovieDetailActivity;
import com.fenvirix.app.series.SeriesDetailActivity;
import com.fenvirix.app.video.FavAdapter;
import com.fenvirix.app.video.RecommendedClickListener;

import java.util.List;

public class FavFragment extends Fragment {
    private List<Video> videoList;
    RecyclerView rvFav;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fav, container, false);
        rvFav = view.findViewById(R.id.fav_recycler);
        rvFav.setLayoutManager(new GridLayoutManager(view.getContext(), 5));
        rvFav.setAdapter(new FavAdapter(new RecommendedClickListener() {
            @Override
            public void handleRecommendedClick(Video video) {
                // Series is tested before Movie, and a Video of any other type is ignored. The id
                // travels as a string extra, so id 42 arrives as "42" under "series_id" or
                // "movie_id".
                if(video instanceof Series) {
                    Intent intent = new Intent(getActivity(), SeriesDetailActivity.class);
                    intent.putExtra("series_id", String.valueOf(video.getId()));
                    startActivity(intent);
                } else if (video instanceof Movie) {
                    Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
                    intent.putExtra("movie_id", String.valueOf(video.getId()));
                    startActivity(intent);
                }
            }
        }, videoList));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setItems(List<Video> videos) {
        videoList = videos;
    }
}
