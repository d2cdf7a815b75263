/*
 * Shows each Subtitle of a list as one radio-button row in a RecyclerView, labelled with its name
 * and checked when it reports itself selected. Clicks are not handled here: each row forwards its
 * Subtitle and position to the SubtitleClickListener given at construction, so that listener
 * decides what selection means. The adapter reads the caller's list object directly, so edits to
 * that list appear once the rows are rebound.
 */
package com.fenvirix.app.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.R;
import com.fenvirix.app.model.Subtitle;

import java.util.List;

public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.ViewHolder> {

    private SubtitleClickListener listener;
    private List<Subtitle> subtitleList;
    private static final String TAG = "fenvirix";

    public class ViewHolder extends RecyclerView.ViewHolder {
        public RadioButton subtitle;

        public ViewHolder(View view) {
            super(view);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }

    public SubtitleAdapter(SubtitleClickListener listener, List<Subtitle> subtitleList) {
        this.listener = listener;
        this.subtitleList = subtitleList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtitle, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Subtitle subtitle = subtitleList.get(position);
        holder.subtitle.setText(subtitle.getName());
        holder.subtitle.setChecked(subtitle.isSelected());
        // A recycled holder gets a fresh click handler on each bind, replacing the one from its
        // previous row, so a click reports the row it was last bound to.
        holder.subtitle.setOnClickListener(view -> listener.handleSubtitleClick(subtitle, position));
    }

    @Override
    public int getItemCount() {
        return subtitleList.size();
    }
}
