package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A movie category; its English name is what Movie.getCategory() holds.
 */
public class MovieCategory {
    @SerializedName("id")
    private int id;

    @SerializedName("category")
    private String category;

    @SerializedName("category_ar")
    private String categoryAr;

    public int getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryAr() {
        return categoryAr;
    }
}
