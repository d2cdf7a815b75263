package com.fenvirix.app.base;

import androidx.leanback.widget.HeaderItem;

/**
 * Header that also carries a drawable id for its icon; -1 means no icon.
 */
public class IconHeaderItem extends HeaderItem {
    private final int iconResId;

    public IconHeaderItem(long id, String name, int iconResId) {
        super(id, name);
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
