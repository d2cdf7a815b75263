/*
 * Declares the id, title, ratings and Context-based image URL a video exposes.
 */
package com.fenvirix.app.model;

import android.content.Context;

public interface Video {
    int getId();

    String getImageUrl(Context context);

    String getTitle();

    String getContentRating();

    String getRating();

}
