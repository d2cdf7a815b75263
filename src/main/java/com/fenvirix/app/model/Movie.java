/*
 * One class serves the JSON API through Gson and the movies table through Room, and answers the
 * Video calls getId, getImageUrl, getTitle, getRating and getContentRating. Fields are private and
 * the class has only the implicit empty constructor, so Room creates an instance and fills each
 * column through its setter, while Gson sets the fields directly. Fields without ColumnInfo, such
 * as posterImage or duration, keep their own name as the column name, which the 7 to 8 migration
 * in AppDatabase repeats.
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
 * A movie as the API sends it and as the movies table stores it. durationViewed, totalDuration,
 * isFavorite, isEnded and lastEvent are the app's own viewing state; tags and categoryList come
 * from the API only.
 */
@Entity(tableName = "movies")
public class Movie implements Video {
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

    @ColumnInfo(name = "poster_image_path")
    @SerializedName("poster_image_path")
    private String posterImagePath;

    @ColumnInfo(name = "banner_image")
    @SerializedName("banner_image")
    private String bannerImage;

    /**
     * Has its own column, posterImage, separate from poster_image_path above; getImageUrl reads
     * only this one.
     */
    @SerializedName("posterImage")
    private String posterImage;

    @SerializedName("url")
    private String url;

    @ColumnInfo(name = "trailer_url")
    @SerializedName("trailer_url")
    private String trailerUrl;

    @ColumnInfo(name = "subtitle_url")
    @SerializedName("subtitle_url")
    private String subtitleUrl;

    @SerializedName("duration")
    private long duration;

    /**
     * MovieDao.getMoviesViewed lists a movie only while this is above 0.
     */
    @ColumnInfo(name = "duration_viewed")
    @SerializedName("duration_viewed")
    private long durationViewed;

    @ColumnInfo(name = "total_duration")
    @SerializedName("total_duration")
    private long totalDuration;

    @SerializedName("rating")
    private String rating;

    @ColumnInfo(name = "content_rating")
    @SerializedName("content_rating")
    private String contentRating;

    @SerializedName("category")
    private String category;

    @ColumnInfo(name = "category_ar")
    @SerializedName("category_ar")
    private String categoryAr;

    /**
     * Room stores it as 1 or 0, and getAllFavoriteMovies picks rows with 1. Flipping it through
     * setIsFavorite changes nothing on disk until the movie is updated or inserted.
     */
    @ColumnInfo(name = "is_favorite")
    @SerializedName("is_favorite")
    private boolean isFavorite;

    @ColumnInfo(name = "is_ended")
    @SerializedName("is_ended")
    private boolean isEnded;

    /**
     * Kept as epoch milliseconds through Converters, so the DAO's order by last_event desc lists
     * the latest event first; null when never set.
     */
    @ColumnInfo(name = "last_event")
    @SerializedName("last_event")
    private Date lastEvent;

    @Ignore
    @SerializedName("category_list")
    private Category categoryList;

    @Ignore
    @SerializedName("tags")
    private List<Tag> tags;

    @Override
    public int getId() {
        return id;
    }

    /**
     * Room and the DAO's update and delete match rows by this id, so changing it on a stored movie
     * points later writes at another row.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Movie cards show the poster image.
     */
    @Override
    public String getImageUrl(Context context) {
        // The context is not used. The result is null when the API sent no posterImage, even if
        // imagePath or posterImagePath hold a value.
        return posterImage;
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

    public String getPosterImagePath() {
        return posterImagePath;
    }

    public void setPosterImagePath(String posterImagePath) {
        this.posterImagePath = posterImagePath;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getPosterImage() {
        return posterImage;
    }

    public void setPosterImage(String posterImage) {
        this.posterImage = posterImage;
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

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDurationViewed() {
        return durationViewed;
    }

    public void setDurationViewed(long durationViewed) {
        this.durationViewed = durationViewed;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryAr() {
        return categoryAr;
    }

    public void setCategoryAr(String categoryAr) {
        this.categoryAr = categoryAr;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isEnded() {
        return isEnded;
    }

    public void setEnded(boolean ended) {
        this.isEnded = ended;
    }

    public Date getLastEvent() {
        return lastEvent;
    }

    /**
     * Setting it changes where the movie sorts among favourites and viewed movies once it is
     * stored.
     */
    public void setLastEvent(Date lastEvent) {
        this.lastEvent = lastEvent;
    }

    public Category getCategoryList() {
        return categoryList;
    }

    /**
     * Returns the list Gson built, not a copy; null for movies loaded from the database.
     */
    public List<Tag> getTags() {
        return tags;
    }
}
