/*
 * RecyclerView adapter that lists channels as numbered rows with logos. Each bind writes the row
 * position into the channel, tags the root container with it, and, when a listener is set, wires
 * click and long-click handlers. On the bind of row 0 while isFirstTime is set, it clicks that
 * channel through the listener, requests focus and clears the flag. setChannelList swaps the list
 * and re-arms the flag without notifying the adapter.
 */
package com.fenvirix.app.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvirix.app.R;
import com.fenvirix.app.model.Channel;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    private final String TAG = "fenvirix";

    private ArrayList<Channel> channelList;

    private ChannelClickListener listener;

    /**
     * One-shot flag: cleared after the first bind of row 0 so later rebinds do not click the first
     * channel again.
     */
    private boolean isFirstTime;
    private boolean isFromDialog;

    //Constructor
    public ChannelAdapter(ChannelClickListener listener, ArrayList<Channel> channelList, boolean isFirstTime, boolean isFromDialog) {
        this.listener = listener;
        this.channelList = channelList;
        this.isFirstTime = isFirstTime;
        this.isFromDialog = isFromDialog;
    }

    /**
     * Leaves the listener null and isFirstTime false, so rows take no click and nothing is
     * auto-selected.
     */
    public ChannelAdapter(ArrayList<Channel> results) {
        this.channelList = results;
    }

    public ArrayList<Channel> getChannelList() {
        return channelList;
    }

    //set the channel list in adapter
    public void setChannelList(ArrayList<Channel> channelList, boolean isFirstTime) {
        this.channelList = channelList;
        this.isFirstTime = isFirstTime;
    }

    //custom viewholder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout llitem;
        public LinearLayout llRootContainer;
        public TextView channelName;
        public ImageView channelLogo;

        public ViewHolder(View view) {
            super(view);
            llitem = view.findViewById(R.id.llitem);
            llRootContainer = view.findViewById(R.id.llRootContainer);
            channelName = view.findViewById(R.id.channel_name);
            channelLogo = view.findViewById(R.id.channel_logo);
        }
    }

    /**
     * Captured in onCreateViewHolder and used by Glide in onBindViewHolder, which RecyclerView
     * always calls after creating the holder.
     */
    private Context context;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.row_channel_item_new, parent, false);//layout binding
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        /* For Item Recycled Issue */
        holder.setIsRecyclable(false);

        Channel channel = channelList.get(position); //position starts by 0
        // Shows a 1-based number, so position 0 reads as "1. " followed by the name.
        holder.channelName.setText((position + 1) + ". " + channel.getName());

        // A null or empty logo link falls back to the app icon.
        if (channel.getLogoLink() != null && !channel.getLogoLink().equals("")) {
            Glide.with(context).load(channel.getLogoLink()).into(holder.channelLogo);
        } else {
            holder.channelLogo.setImageResource(R.drawable.app_icon);
        }

        holder.itemView.setFocusable(false);
        holder.llRootContainer.setFocusable(true);
        // Overwrites the model's position on every bind, so it matches the adapter position of its
        // latest bind.
        channel.setPosition(position);
        holder.llRootContainer.setTag(channel);
        View.OnClickListener onItemClickListener = v -> listener.handleChannelClick(channel, position);
        // The list-only constructor sets no listener, so its rows take no click.
        if (listener != null) holder.llitem.setOnClickListener(onItemClickListener);
        if (listener != null) holder.llRootContainer.setOnClickListener(onItemClickListener);

        //long click on the channel
        if (listener != null) holder.llRootContainer.setOnLongClickListener(v -> {
            listener.handleChannelLongClick(channel);
            return true;
        });

        // The list-only constructor leaves isFirstTime false, so this branch never runs with a
        // null listener.
        if (position == 0 && isFirstTime) {
            // select the first channel
            listener.handleChannelClick(channel, position);
            //requestFocus() is used to set the focus on the first position of the channel list
            holder.itemView.requestFocus();
            isFirstTime = false;
        }
    }

    //get the count of channel the list
    @Override
    public int getItemCount() {
        // A null list throws inside the try, so the count falls back to 0.
        try {
            return channelList.size();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }
}
