package com.fenvirix.app.channel;

public interface ChannelCategoryFeatureClickListener {
    /**
     * position is a String; ChannelFeatureAdapter passes the channel title in it.
     */
    void handleCategoryFeatureClick(String category_id, String position, String name);
}
