package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a view-count update of a movie or episode; it is only logged.
 */
public class UpdateEpisodeResponse {
    @SerializedName("views")
    private int views;
}
