package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A series category, also the single category object a movie or series carries.
 */
public class Category {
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
