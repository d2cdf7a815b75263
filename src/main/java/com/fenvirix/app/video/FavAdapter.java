/*
 * Shows a list of videos as cards in a RecyclerView. onCreateViewHolder inflates a card and
 * ViewHolder finds its four views once; onBindViewHolder fills them from the video at that
 * position and sets a click that passes that video to the listener.
 */
package com.fenvirix.app.video;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvirix.app.R;
import com.fenvirix.app.model.Video;

import java.util.List;

/**
 * One card per video: image, title and both ratings. A click hands the video to the listener.
 */
public class FavAdapter extends RecyclerView.Adapter<FavAdapter.ViewHolder> {
    private final RecommendedClickListener listener;
    /**
     * Kept as given, not copied, so later changes to the list show only after the adapter is
     * notified.
     */
    private final List<? extends Video> videoList;

    public FavAdapter(RecommendedClickListener listener, List<? extends Video> videoList) {
        this.listener = listener;
        this.videoList = videoList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Video video = videoList.get(position);
        // The image URL is built with the card's context, and Glide ties the load to that context.
        Glide.with(holder.itemView.getContext())
                .load(video.getImageUrl(holder.itemView.getContext()))
                .into(holder.image);
        holder.title.setText(video.getTitle());
        holder.rating.setText(video.getRating());
        holder.contentRating.setText(video.getContentRating());
        // The lambda captures this position's video, so a recycled card's click follows its latest
        // bind.
        holder.itemView.setOnClickListener(v -> listener.handleRecommendedClick(video));
    }

    /**
     * The list may not have been handed over yet; that shows no cards.
     */
    @Override
    public int getItemCount() {
        return videoList == null ? 0 : videoList.size();
    }

    /**
     * Holds the card's views so binding doesn't search the layout again for each position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView rating;
        final TextView contentRating;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.video_image);
            title = view.findViewById(R.id.video_title);
            rating = view.findViewById(R.id.video_rating);
            contentRating = view.findViewById(R.id.video_content_rating);
        }
    }
}
