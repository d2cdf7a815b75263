package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A radio category as the radio-by-id call returns it.
 */
public class Radio {
    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }
}
