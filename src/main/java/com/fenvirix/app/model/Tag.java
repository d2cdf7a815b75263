package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A tag of a movie or series, with its English and Arabic names.
 */
public class Tag {
    @SerializedName("name")
    private String name;

    @SerializedName("name_ar")
    private String nameAr;

    public String getName() {
        return name;
    }

    public String getNameAr() {
        return nameAr;
    }
}
