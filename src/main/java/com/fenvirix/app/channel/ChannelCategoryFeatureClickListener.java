package com.fenvirix.app.channel;

public interface ChannelCategoryFeatureClickListener {
    /**
     * title is a String; ChannelFeatureAdapter passes the channel title in it.
     */
    void handleCategoryFeatureClick(String category_id, String title, String name);
}
