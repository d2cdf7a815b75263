/*
 * Mirrors Movie: Gson fills the fields from the API, Room fills them through the setters from the
 * series table, and the class answers the Video calls. Columns without ColumnInfo, such as title
 * or posterImage, are named after their field. Which DAO lists show a series is decided by
 * isFavorite, recentlyViewed and lastEvent.
 */
package com.fenvirix.app.model;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A series as the API sends it and as the series table stores it. url is the YouTube intro.
 * isFavorite, recentlyViewed and lastEvent are the app's own state; categoryList and tagList come
 * from the API only.
 */
@Entity(tableName = "series")
public class Series implements Video {
    @PrimaryKey
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @ColumnInfo(name = "image_path")
    @SerializedName("image_path")
    private String imagePath;

    /**
     * Stored in the column posterImage; getImageUrl uses it only when imagePath is null.
     */
    @SerializedName("posterImage")
    private String posterImage;

    @ColumnInfo(name = "banner_image")
    @SerializedName("banner_image")
    private String bannerImage;

    @SerializedName("url")
    private String url;

    @ColumnInfo(name = "trailer_url")
    @SerializedName("trailer_url")
    private String trailerUrl;

    @SerializedName("rating")
    private String rating;

    @ColumnInfo(name = "content_rating")
    @SerializedName("content_rating")
    private String contentRating;

    @ColumnInfo(name = "is_favorite")
    @SerializedName("is_favorite")
    private boolean isFavorite;

    /**
     * Stored as 1 or 0; getSeriesViewed lists only rows with 1, ordered by lastEvent.
     */
    @ColumnInfo(name = "recently_viewed")
    @SerializedName("recently_viewed")
    private boolean recentlyViewed;

    /**
     * Stored as epoch milliseconds through Converters; a series with a null lastEvent sorts after
     * the dated ones in both ordered DAO lists.
     */
    @ColumnInfo(name = "last_event")
    @SerializedName("last_event")
    private Date lastEvent;

    @Ignore
    @SerializedName("category_list")
    private Category categoryList;

    @Ignore
    @SerializedName("tag_list")
    private List<Tag> tagList;

    @Override
    public int getId() {
        return id;
    }

    /**
     * This is the primary key that SeriesDao's getSeries, update and delete use to find rows.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Like the series card: the image path, or the poster image when there is none.
     */
    @Override
    public String getImageUrl(Context context) {
        // The context is unused. Example: imagePath "a.jpg" with posterImage "b.jpg" gives
        // "a.jpg"; imagePath null gives "b.jpg"; both null gives null.
        return imagePath != null ? imagePath : posterImage;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPosterImage() {
        return posterImage;
    }

    public void setPosterImage(String posterImage) {
        this.posterImage = posterImage;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTrailerUrl() {
        return trailerUrl;
    }

    public void setTrailerUrl(String trailerUrl) {
        this.trailerUrl = trailerUrl;
    }

    @Override
    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    @Override
    public String getContentRating() {
        return contentRating;
    }

    public void setContentRating(String contentRating) {
        this.contentRating = contentRating;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * This changes only the object in memory; it reaches the table when the series is updated
     * through SeriesDao.
     */
    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isRecentlyViewed() {
        return recentlyViewed;
    }

    public void setRecentlyViewed(boolean recentlyViewed) {
        this.recentlyViewed = recentlyViewed;
    }

    public Date getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(Date lastEvent) {
        this.lastEvent = lastEvent;
    }

    public Category getCategoryList() {
        return categoryList;
    }

    /**
     * Returns the list Gson built, without copying it.
     */
    public List<Tag> getTagList() {
        return tagList;
    }
}
