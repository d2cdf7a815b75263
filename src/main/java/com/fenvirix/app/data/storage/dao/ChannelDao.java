/*
 * Room access to the channels table: insert, delete by the id key, and an unordered read of every
 * row.
 */
package com.fenvirix.app.data.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenvirix.app.model.Channel;

import java.util.List;

/**
 * Favourite channels and radio stations.
 */
@Dao
public interface ChannelDao {
    /**
     * A duplicate id makes the insert fail under Room's default abort rule.
     */
    @Insert
    void insertAll(Channel... channels);

    @Delete
    void delete(Channel channel);

    @Query("select * from channels")
    List<Channel> getAllChannels();
}
