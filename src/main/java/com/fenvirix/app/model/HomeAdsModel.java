package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * An ad: its id, the file to show and its type (1 is a video ad).
 */
public class HomeAdsModel {
    @SerializedName("id")
    private String id;

    @SerializedName("file")
    private String file;

    @SerializedName("type")
    private int type;

    public String getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public int getType() {
        return type;
    }
}
