package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A season of a series. selected is list state only, never sent by the server.
 */
public class Season {
    @SerializedName("season_num")
    private int seasonNum;

    private transient boolean selected;

    public int getSeason_num() {
        return seasonNum;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
