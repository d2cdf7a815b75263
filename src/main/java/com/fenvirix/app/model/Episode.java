/*
 * Serves three mappings at once: Gson names come from SerializedName, Room columns come from
 * ColumnInfo or the field name, and the parcel writes the five stored fields in a fixed order.
 * Room builds rows through the empty constructor and the setters. The parcel constructor is marked
 * @Ignore so that Room does not pick it.
 */
package com.fenvirix.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * An episode of a season. The episodes table keeps how far it was watched; the parcel carries the
 * same fields to the player. selected is list state only.
 */
@Entity(tableName = "episodes")
public class Episode implements Parcelable {
    @PrimaryKey
    @SerializedName("id")
    private int id;

    @SerializedName("url")
    private String url;

    @ColumnInfo(name = "duration_viewed")
    @SerializedName("duration_viewed")
    private long durationViewed;

    @ColumnInfo(name = "total_duration")
    @SerializedName("total_duration")
    private long totalDuration;

    @ColumnInfo(name = "is_ended")
    @SerializedName("is_ended")
    private boolean isEnded;

    /**
     * transient keeps it out of Gson, and the parcel skips it, so a parcelled episode arrives
     * unselected.
     */
    private transient boolean selected;

    /**
     * Android rebuilds episodes from a parcel through this field.
     */
    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    public Episode() {
    }

    @Ignore
    protected Episode(Parcel in) {
        // Reads must follow writeToParcel's order exactly: int, String, long, long, byte. Swapping
        // the two longs would silently swap the viewed and total durations.
        id = in.readInt();
        url = in.readString();
        durationViewed = in.readLong();
        totalDuration = in.readLong();
        isEnded = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeLong(durationViewed);
        dest.writeLong(totalDuration);
        // The flag goes as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (isEnded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public boolean isEnded() {
        return isEnded;
    }

    public void setEnded(boolean ended) {
        this.isEnded = ended;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
