/*
 * Gson fills it from the featured entry's JSON; any missing key leaves its field null, or 0 for
 * id.
 */
package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A featured movie on the home screen; id is the movie's id.
 */
public class Feature {
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("rating")
    private String rating;

    /**
     * banner_image and image_path are separate images; neither falls back to the other.
     */
    @SerializedName("banner_image")
    private String bannerImage;

    @SerializedName("image_path")
    public String imagePath;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getRating() {
        return rating;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public String getImagePath() {
        return imagePath;
    }
}
