package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The newest app version the server offers, and where to download it.
 */
public class AppUpdateModel {
    @SerializedName("major")
    private int major;

    @SerializedName("minor")
    private int minor;

    @SerializedName("url")
    private String url;

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getUrl() {
        return url;
    }
}
