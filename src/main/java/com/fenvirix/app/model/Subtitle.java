package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A subtitle track offered for a video. selected is list state only.
 */
public class Subtitle {
    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    private transient boolean selected;

    public Subtitle() {
    }

    public Subtitle(String name, String url, boolean selected) {
        this.name = name;
        this.url = url;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Resolves url against baseUrl: a relative url becomes one on the base's host, an absolute one
     * is kept. A url that cannot be resolved (or null) is stored as given.
     */
    public void setUrl(String baseUrl, String url) {
        try {
            this.url = new URL(new URL(baseUrl), url).toString();
        } catch (MalformedURLException e) {
            this.url = url;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
