/*
 * Callbacks that report a station tap with its row, or a long press.
 */
package com.fenvirix.app.channel;

import com.fenvirix.app.model.Channel;

public interface RadioClickListener {
    void handleRadioClick(Channel channel, int position);

    void handleRadioLongClick(Channel channel);
}
