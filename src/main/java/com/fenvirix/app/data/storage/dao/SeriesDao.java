/*
 * Room access to the series table; delete and update find rows by the id key, and a plain insert
 * fails on an id already stored.
 */
package com.fenvirix.app.data.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.fenvirix.app.model.Series;

import java.util.List;

/**
 * Series the user opened: favourites and recently viewed ones.
 */
@Dao
public interface SeriesDao {
    @Insert
    void insertAll(Series... series);

    @Delete
    void delete(Series series);

    @Update
    void update(Series series);

    @Query("select * from series")
    List<Series> getAll();

    @Query("select * from series where is_favorite = 1 order by last_event desc")
    List<Series> getAllFavorites();

    /**
     * recently_viewed is stored as 1 or 0; the newest last_event comes first, and rows with a null
     * last_event come at the end.
     */
    @Query("select * from series where recently_viewed = 1 order by last_event desc")
    List<Series> getSeriesViewed();

    /**
     * Returns null when the series is not stored.
     */
    @Query("select * from series where id = :id")
    Series getSeries(int id);
}
