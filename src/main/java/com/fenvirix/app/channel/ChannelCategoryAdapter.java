/*
 * Lists category names, highlighting the one equal to the shared Util.SELECTED_CATEGORY. A click
 * reports the category, its position and the adapter's name to the listener, then rebinds every
 * row so the highlight follows whatever the listener stored. Constructing the adapter clears the
 * shared selection.
 */
package com.fenvirix.app.channel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.R;
import com.fenvirix.app.util.Util;

import java.util.List;

public class ChannelCategoryAdapter extends RecyclerView.Adapter<ChannelCategoryAdapter.ViewHolder> {
    private final List<String> categories;
    private final ChannelCategoryClickListener listener;
    private final String name;

    //Constructor
    public ChannelCategoryAdapter(ChannelCategoryClickListener listener, List<String> categories, String name) {
        // SELECTED_CATEGORY is static and shared, so creating any instance removes the highlight
        // for every adapter that reads it.
        Util.SELECTED_CATEGORY = null;
        this.listener = listener;
        this.categories = categories;
        this.name = name;
    }

    //custom ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryName;
        public LinearLayout llMain;

        public ViewHolder(View item) {
            super(item);
            categoryName = item.findViewById(R.id.text_category);//textview
            llMain = item.findViewById(R.id.llMain);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_channel_category_new, parent, false);//layout binding
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String category = categories.get(position);
        holder.categoryName.setText(category);
        holder.itemView.setOnClickListener(v -> {
            listener.handleCategoryClick(category, position, name);
            // The adapter never sets SELECTED_CATEGORY itself; the highlight moves only if the
            // listener updated it before this rebind.
            notifyDataSetChanged();
        });

        // A null or blank selection highlights nothing; if two rows have the same name, both are
        // highlighted.
        if ((Util.SELECTED_CATEGORY != null && !Util.SELECTED_CATEGORY.trim().isEmpty()) && category.equals(Util.SELECTED_CATEGORY)) {
            holder.llMain.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.settings_gray_light));
        } else {
            // Both branches set the background, so a reused holder never keeps a previous row's
            // highlight.
            holder.llMain.setBackground(holder.itemView.getContext().getResources().getDrawable(R.drawable.category_button_background_new));
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
