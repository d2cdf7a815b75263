package com.fenvirix.app.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.R;
import com.fenvirix.app.model.Channel;

import java.util.List;

/**
 * Shows Channel items as buttons. A click reports the channel id as text, its title and the
 * adapter's name.
 */
public class ChannelFeatureAdapter extends RecyclerView.Adapter<ChannelFeatureAdapter.ViewHolder> {
    private List<Channel> categories;
    private ChannelCategoryFeatureClickListener listener;
    private Context context;
    private String name;

    private final String TAG = "fenvirix";

    //Constructor
    public ChannelFeatureAdapter(ChannelCategoryFeatureClickListener listener, List<Channel> categories) {
        this.categories = categories;
        this.listener = listener;
    }

    public ChannelFeatureAdapter(ChannelCategoryFeatureClickListener listener, List<Channel> categories, String name) {
        this.listener = listener;
        this.categories = categories;
        this.name = name;
    }

    //Constructor
    public ChannelFeatureAdapter(List<Channel> categories) {
        this.categories = categories;
    }

    //custom ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public Button categoryName;

        public ViewHolder(View item) {
            super(item);
            categoryName = item.findViewById(R.id.text_category);//button
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_channel_category, parent, false);//layout binding
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = categories.get(position);
        holder.categoryName.setText(channel.getTitle());

        // The id is sent as text, and the title goes in the position slot. The item is read again
        // at click time from the bound position.
        // The list-only constructor sets no listener, so its buttons take no click.
        if (listener != null) holder.categoryName.setOnClickListener(view -> listener.handleCategoryFeatureClick("" + categories.get(position).getId(), channel.getTitle(),name));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
