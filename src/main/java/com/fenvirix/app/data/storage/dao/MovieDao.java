/*
 * Room access to the movies table; delete and update find rows by the id key.
 */
package com.fenvirix.app.data.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.fenvirix.app.model.Movie;

import java.util.List;

/**
 * Movies the user opened, favourited or watched. Its implementation is the given MovieDao_Impl.
 */
@Dao
public interface MovieDao {
    @Insert
    void insertAll(Movie... movies);

    @Delete
    void delete(Movie movie);

    @Update
    void update(Movie movie);

    @Query("select * from movies")
    List<Movie> getAllMovies();

    /**
     * is_favorite holds the boolean as 1 or 0; in SQLite's descending order, rows whose last_event
     * is null come last.
     */
    @Query("select * from movies where is_favorite=1 order by last_event desc")
    List<Movie> getAllFavoriteMovies();

    /**
     * Returns null when no row has that id.
     */
    @Query("select * from movies where id = :movieId")
    Movie getMovie(int movieId);

    @Query("select * from movies where duration_viewed > 0 order by last_event desc")
    List<Movie> getMoviesViewed();
}
