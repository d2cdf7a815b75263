package com.fenvirix.app.data.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.fenvirix.app.model.Episode;

/**
 * Viewing progress of episodes.
 */
@Dao
public interface EpisodeDao {
    @Insert
    void insertAll(Episode... episodes);

    @Delete
    void delete(Episode episode);

    @Update
    void update(Episode episode);

    /**
     * Returns null when the episode is not stored.
     */
    @Query("select * from episodes where id = :id")
    Episode getEpisode(int id);
}
