/*
 * Shows season numbers as a row of items and marks the clicked season alone as selected. A click
 * first tells the SeasonClickListener, then sets the selected flag on that season only and redraws
 * everything. Binding gives the selected season yellow text, selected and activated state, and
 * focus, and gives the others white text. When built with a container, each row is sized so that
 * five fill its width.
 */
package com.fenvirix.app.series.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.R;
import com.fenvirix.app.model.Season;
import com.fenvirix.app.series.SeriesDetailActivity;

import java.util.List;

public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.ViewHolder> {
    private final String TAG = "fenvirix";
    private List<Season> seasonList;
    private SeasonClickListener listener;

    private Context context;
    private LinearLayout container;

    public SeasonAdapter(SeasonClickListener listener, List<Season> seasonList) {
        this.listener = listener;
        this.seasonList = seasonList;
    }

    /**
     * The activity passed here acts as the click listener, so it has to implement
     * SeasonClickListener.
     */
    public SeasonAdapter(SeriesDetailActivity seriesDetailActivity, List<Season> seasonList, LinearLayout recyclerviewContainer) {
        this.seasonList = seasonList;
        this.container = recyclerviewContainer;
        this.listener = seriesDetailActivity;
    }

    @Override
    public SeasonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Context is kept from the parent at creation time.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.row_season_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SeasonAdapter.ViewHolder holder, final int position) {
        final Season season = seasonList.get(position);
        holder.seasonNumber.setText(season.getSeason_num() + "");

        holder.mainView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, so it stays current
            // if rows have moved. The listener runs before the flags change, so it still sees the
            // previous selection.
            listener.handleSeasonClick(season, holder.getAbsoluteAdapterPosition());
            handleSelectedSeason(holder.getAbsoluteAdapterPosition());
        });

        if (season.isSelected()) {
            holder.mainView.setSelected(true);
            holder.mainView.setActivated(true);
            holder.mainView.requestFocus();
            holder.seasonNumber.setTextColor(holder.seasonNumber.getContext().getResources().getColor(R.color.yellow));
        } else {
            holder.seasonNumber.setTextColor(holder.seasonNumber.getContext().getResources().getColor(R.color.white));
            holder.mainView.setSelected(false);
            holder.mainView.setActivated(false);
            holder.mainView.clearFocus();
        }

        holder.mainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Focus wins: black while focused, otherwise yellow for the selected season and
                // white for the rest.
                holder.seasonNumber.setTextColor(focused ? Color.BLACK : season.isSelected() ? holder.seasonNumber.getContext().getResources().getColor(R.color.yellow) : Color.WHITE);
            }
        });
    }

    /**
     * Sets true on the item at position and false on every other; a position of
     * RecyclerView.NO_POSITION (-1) clears every flag.
     */
    private void handleSelectedSeason(int position) {
        try {
            for (int i = 0; i < seasonList.size(); i++) {
                seasonList.get(i).setSelected(i == position);
            }

            SeasonAdapter.this.notifyDataSetChanged();
        } catch (Exception epp) {
            epp.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return seasonList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public View vISelected;
        public TextView seasonNumber;

        public ViewHolder(View view) {
            super(view);

            mainView = view;
            seasonNumber = view.findViewById(R.id.season_number);

            // Five seasons fit across the container width. The two-argument constructor gives no
            // container, and the row keeps its layout's width.
            if (container == null) return;
            int width = container.getWidth();
            // Example: a 1000 px container gives 1000 / 5 - 18 = 182 px per row plus an 18 px end
            // margin, 200 px each, so five fill it. The width is read once, when each holder is
            // created.
            int newWidth = (width / 5) - 18;
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams
                    (newWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMarginEnd(18);
            mainView.setLayoutParams(lParams);
        }
    }
}
