/*
 * Lists a season's episodes as numbered rows with a watched-progress bar and tracks which one is
 * selected. A click clears the selected flag on every episode, sets it on the clicked one, redraws
 * all rows and then calls the EpisodeClickListener. On bind the selected row requests focus, so
 * focus follows the choice. Progress comes from the saved episode that SeriesViewModel returns for
 * the same id.
 */
package com.fenvirix.app.series.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.model.Episode;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    private List<Episode> episodeList;
    private EpisodeClickListener listener;
    private SeriesViewModel viewModel;
    private LinearLayout container;


    public EpisodeAdapter(EpisodeClickListener listener, List<Episode> episodeList, SeriesViewModel viewModel, LinearLayout recyclerEpisodesContainer) {
        this.listener = listener;
        this.episodeList = episodeList;
        this.viewModel = viewModel;
        this.container = recyclerEpisodesContainer;
    }

    /**
     * Replaces the list without notifying the adapter; the caller must call a notify method before
     * the rows redraw.
     */
    public void setEpisodeList(List<Episode> episodes) {
        this.episodeList = episodes;
    }

    @Override
    public EpisodeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_episode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeAdapter.ViewHolder holder, final int position) {
        final Episode episode = episodeList.get(position);
        long durationViewed = 0;
        long totalDuration = 0;
        // Saved viewing progress is looked up by id.
        Episode e = viewModel.getEpisode(episode.getId());
        // Rows show their 1-based position, not a number read from the episode.
        holder.episodeTitle.setText(String.valueOf(position + 1));

        holder.mainView.setOnClickListener(v -> {
            for (Episode x : episodeList) {
                x.setSelected(false);
            }
            episode.setSelected(true);
            // A full redraw is needed because the previously selected row changes too.
            notifyDataSetChanged();
            listener.handleEpisodeClick(episode, position);
        });

        if (episode.isSelected()) {
            holder.mainView.requestFocus();
        }

        if (e != null) {
            // A zero total would divide by zero, so it shows no progress. Example: 300 viewed of
            // 1200 gives 0.25, shown as 25.
            if (e.getTotalDuration() != 0 && e.getId() == episode.getId()) {
                durationViewed = e.getDurationViewed();
                totalDuration = e.getTotalDuration();
                holder.pbWatchedDuration.setProgress((int) (((double) durationViewed / totalDuration) * 100));
            } else {
                holder.pbWatchedDuration.setProgress(0);
            }
        } else {
            holder.pbWatchedDuration.setProgress(0);
        }
    }

    @Override
    public int getItemCount() {
        return episodeList.size();
    }

    /**
     * Returns a copy of the list, so callers can add or remove items without affecting the
     * adapter; the Episode objects themselves are shared.
     */
    public ArrayList<Episode> getItems() {
        return new ArrayList<>(episodeList);
    }

    /**
     * Each row's focus listener is set once, when its holder is created: focused rows show black
     * text and others white.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView episodeTitle;
        public ProgressBar pbWatchedDuration;

        public ViewHolder(View view) {
            super(view);
            mainView = view;
            episodeTitle = view.findViewById(R.id.episode_title);
            pbWatchedDuration = view.findViewById(R.id.pb_watched_duration);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    episodeTitle.setTextColor(focused ? Color.BLACK : Color.WHITE);
                }
            });
        }
    }
}
