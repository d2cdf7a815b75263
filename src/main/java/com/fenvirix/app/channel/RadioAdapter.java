/*
 * Binds stations to numbered rows and reports taps and long presses to a RadioClickListener. The
 * list is held by reference, and setChannelList swaps it without refreshing, so callers call
 * notifyDataSetChanged after it, as the fragment does. isFirstTime makes the first bind of row 0
 * report a tap once, which selects the first station when the list appears.
 */
package com.fenvirix.app.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.R;
import com.fenvirix.app.model.Channel;

import java.util.ArrayList;

public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ViewHolder> {

    private ArrayList<Channel> channelList;
    private Context context;
    private final String TAG = "fenvirix";
    private RadioClickListener listener;
    /**
     * True until row 0 has been bound once. It is then cleared, and this class never sets it
     * again.
     */
    private boolean isFirstTime;

    /**
     * isFirstTime stays false here, so an adapter without a listener never reaches the auto-select
     * call.
     */
    public RadioAdapter(ArrayList<Channel> channelList) {
        this.channelList = channelList;
    }

    public RadioAdapter(RadioClickListener listener, ArrayList<Channel> channelList, boolean isFirstTime) {
        this.listener = listener;
        this.channelList = channelList;
        this.isFirstTime = isFirstTime;
    }

    public ArrayList<Channel> getChannelList() {
        return channelList;
    }

    public void setChannelList(ArrayList<Channel> channelList) {
        this.channelList = channelList;
    }

    @NonNull
    @Override
    public RadioAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.row_channel_item_new, parent, false);
        return new RadioAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RadioAdapter.ViewHolder holder, int position) {
        Channel channel = this.channelList.get(position);
        // Rows are numbered from 1: position 0 shows "1. " and then the name.
        holder.channelName.setText((position + 1) + ". " + channel.getName());
        // Every row shows the app icon, whatever the station.
        holder.channelLogo.setImageResource(R.drawable.app_icon);

        // Auto-select the first station once when the list is first shown
        if (position == 0 && isFirstTime) {
            listener.handleRadioClick(channel, position);
            holder.itemView.requestFocus();
            isFirstTime = false;
        }
        // The position is captured at bind time and passed to the listener as it was then.
        // The list-only constructor sets no listener, so its rows take no click.
        if (listener != null) holder.itemView.setOnClickListener(v -> listener.handleRadioClick(channel, position));
        if (listener != null) holder.itemView.setOnLongClickListener(v -> {
            listener.handleRadioLongClick(channel);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return this.channelList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView channelName;
        public ImageView channelLogo;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            channelName = itemView.findViewById(R.id.channel_name);
            channelLogo = itemView.findViewById(R.id.channel_logo);
            View viewDivider = itemView.findViewById(R.id.viewDivider);
            // The divider inside the row layout is shown on every station row.
            viewDivider.setVisibility(View.VISIBLE);

        }


    }
}
