package com.fenvirix.app.channel;

import com.fenvirix.app.model.Channel;

/**
 * This Interface class is created for click on channels.
 */
public interface ChannelClickListener {
    /**
     * Called on a click, and also when ChannelAdapter auto-selects its first channel.
     */
    void handleChannelClick(Channel channel, int position);

    void handleChannelLongClick(Channel channel);

}
