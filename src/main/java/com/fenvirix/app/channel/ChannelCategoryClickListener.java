package com.fenvirix.app.channel;

/**
 * This Interface class is created for click on channels categories.
 */
public interface ChannelCategoryClickListener {
    /**
     * Gets the clicked category, its adapter position and the adapter's name.
     */
    void handleCategoryClick(String category_id, int position, String name);
}
