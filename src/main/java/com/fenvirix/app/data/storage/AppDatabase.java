/*
 * Declares the Room database at schema version 8 over four entities, with one DAO accessor per
 * entity and a chain of migrations from version 1 upward. Steps 1 to 7 are built by unchanged and
 * do nothing. Only 7 to 8 runs SQL, so an older database reaches version 8 by walking the chain in
 * order.
 */
package com.fenvirix.app.data.storage;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.fenvirix.app.data.storage.dao.ChannelDao;
import com.fenvirix.app.data.storage.dao.EpisodeDao;
import com.fenvirix.app.data.storage.dao.MovieDao;
import com.fenvirix.app.data.storage.dao.SeriesDao;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.model.Episode;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.Series;

/**
 * The app's Room database ("showtv"): movies, favourite channels, episodes and series.
 */
@Database(entities = {Movie.class, Channel.class, Episode.class, Series.class}, version = 8)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    /**
     * The schemas before version 8 are not known here, so steps 1 to 7 change nothing and the last
     * step creates whichever of the version-8 tables is missing.
     */
    public static final Migration MIGRATION_1_2 = unchanged(1);
    public static final Migration MIGRATION_2_3 = unchanged(2);
    public static final Migration MIGRATION_3_4 = unchanged(3);
    public static final Migration MIGRATION_4_5 = unchanged(4);
    public static final Migration MIGRATION_5_6 = unchanged(5);
    public static final Migration MIGRATION_6_7 = unchanged(6);
    public static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Room checks each table against its entity after migrating, so these column names,
            // types and NOT NULL flags must track Movie's fields. Primitives such as duration or
            // is_favorite become INTEGER NOT NULL, Strings become TEXT, and the Date last_event
            // becomes a nullable INTEGER through Converters. IF NOT EXISTS leaves an existing
            // table as it is.
            database.execSQL("CREATE TABLE IF NOT EXISTS `movies` (`id` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `image_path` TEXT, `poster_image_path` TEXT, `banner_image` TEXT, `posterImage` TEXT, `url` TEXT, `trailer_url` TEXT, `subtitle_url` TEXT, `duration` INTEGER NOT NULL, `duration_viewed` INTEGER NOT NULL, `total_duration` INTEGER NOT NULL, `rating` TEXT, `content_rating` TEXT, `category` TEXT, `category_ar` TEXT, `is_favorite` INTEGER NOT NULL, `is_ended` INTEGER NOT NULL, `last_event` INTEGER, PRIMARY KEY(`id`))");
            // id is TEXT NOT NULL because Channel's key is a @NonNull String.
            database.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` TEXT NOT NULL, `name` TEXT, `title` TEXT, `url` TEXT, `logo_link` TEXT, `m3u8` TEXT, PRIMARY KEY(`id`))");
            database.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`id` INTEGER NOT NULL, `url` TEXT, `duration_viewed` INTEGER NOT NULL, `total_duration` INTEGER NOT NULL, `is_ended` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            database.execSQL("CREATE TABLE IF NOT EXISTS `series` (`id` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `image_path` TEXT, `posterImage` TEXT, `banner_image` TEXT, `url` TEXT, `trailer_url` TEXT, `rating` TEXT, `content_rating` TEXT, `is_favorite` INTEGER NOT NULL, `recently_viewed` INTEGER NOT NULL, `last_event` INTEGER, PRIMARY KEY(`id`))");
        }
    };

    public abstract MovieDao movieDao();

    public abstract ChannelDao channelDao();

    public abstract EpisodeDao episodeDao();

    public abstract SeriesDao seriesDao();

    // Gives a step from from to from + 1 with an empty body; Room only needs a continuous path of
    // steps to reach the current version.
    private static Migration unchanged(int from) {
        return new Migration(from, from + 1) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
            }
        };
    }
}
