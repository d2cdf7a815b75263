package com.fenvirix.app.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A live channel or radio station. The app sets id from the last path segment of url; the channels
 * table holds the favourites. Serializable because screens hand it on in an Intent.
 */
@Entity(tableName = "channels")
public class Channel implements Serializable {
    @PrimaryKey
    @NonNull
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @ColumnInfo(name = "logo_link")
    @SerializedName("logo_link")
    private String logoLink;

    /**
     * The channel's #EXTINF line, which may hold tvg-logo="...".
     */
    @SerializedName("m3u8")
    private String m3u8;

    private transient int position;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogoLink() {
        return logoLink;
    }

    public void setLogoLink(String logoLink) {
        this.logoLink = logoLink;
    }

    public String getM3u8() {
        return m3u8;
    }

    public void setM3u8(String m3u8) {
        this.m3u8 = m3u8;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
