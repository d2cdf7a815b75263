/*
 * Maps Movie objects to and from rows of the `movies` SQLite table through Room, with one blocking
 * method per database operation. The constructor builds three reusable statement adapters: one
 * inserts, one deletes by id, and one updates by id. The insert and update adapters bind the same
 * twenty columns in the same order. The write methods run each adapter call inside a transaction.
 * The four read methods run a fixed SELECT, resolve column positions by name, and rebuild each row
 * into a fresh Movie through its setters. Booleans are stored as 0/1 integers and last_event as a
 * nullable long produced by Converters.
 */
package com.fenvirix.app.data.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvirix.app.data.storage.Converters;
import com.fenvirix.app.model.Movie;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method runs synchronously on the calling thread against the single database held
 * below, so none of them should be called where blocking I/O is not allowed.
 */
public final class MovieDao_Impl implements MovieDao {
  /**
   * Shared by all three adapters and all four queries, so writes made through the adapters are
   * seen by the queries on the same database.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement and fills its twenty placeholders from a Movie each time insertAll
   * passes one in.
   */
  private final EntityInsertionAdapter<Movie> __insertionAdapterOfMovie;

  /**
   * Needs only the Movie's id, because the DELETE it runs matches on id alone.
   */
  private final EntityDeletionOrUpdateAdapter<Movie> __deletionAdapterOfMovie;

  /**
   * Binds twenty-one values: the twenty columns plus the id again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<Movie> __updateAdapterOfMovie;

  /**
   * Creates the adapters but runs no SQL; statements are issued only when the DAO methods are
   * called.
   */
  public MovieDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMovie = new EntityInsertionAdapter<Movie>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a row that breaks a table constraint makes SQLite fail this statement
        // with an exception instead of replacing or skipping the row. The column list fixes
        // placeholder positions 1 to 20, which the bind method below must follow exactly.
        return "INSERT OR ABORT INTO `movies` (`id`,`title`,`description`,`image_path`,`poster_image_path`,`banner_image`,`posterImage`,`url`,`trailer_url`,`subtitle_url`,`duration`,`duration_viewed`,`total_duration`,`rating`,`content_rating`,`category`,`category_ar`,`is_favorite`,`is_ended`,`last_event`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Movie value) {
        // Id goes in as a long with no null case, so the row always gets the Movie's own id value
        // rather than one chosen by the database here.
        stmt.bindLong(1, value.getId());
        // Each String column is bound as SQL NULL when the getter returns null, because the
        // Android statement's bindString rejects a null argument. The same pattern repeats for
        // every String column up to position 17.
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getImagePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImagePath());
        }
        if (value.getPosterImagePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPosterImagePath());
        }
        if (value.getBannerImage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBannerImage());
        }
        if (value.getPosterImage() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPosterImage());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUrl());
        }
        if (value.getTrailerUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTrailerUrl());
        }
        if (value.getSubtitleUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSubtitleUrl());
        }
        // Durations are primitives, so they are bound directly with no null branch, and a Movie
        // that was never played stores 0 in these columns.
        stmt.bindLong(11, value.getDuration());
        stmt.bindLong(12, value.getDurationViewed());
        stmt.bindLong(13, value.getTotalDuration());
        if (value.getRating() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRating());
        }
        if (value.getContentRating() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getContentRating());
        }
        if (value.getCategory() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCategory());
        }
        if (value.getCategoryAr() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCategoryAr());
        }
        // True is stored as 1 and false as 0. The favorites query filters on is_favorite=1, so it
        // depends on this exact encoding.
        final int _tmp = value.isFavorite() ? 1 : 0;
        stmt.bindLong(18, _tmp);
        final int _tmp_1 = value.isEnded() ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        // Converters turns the last-event value into a Long. A null result is stored as SQL NULL,
        // and the read methods turn NULL back into a null Long before passing it to fromTimestamp.
        final Long _tmp_2 = Converters.dateToTimestamp(value.getLastEvent());
        if (_tmp_2 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_2);
        }
      }
    };
    // Deletes by primary-key match only, so a Movie with just its id set is enough, and a Movie
    // whose id has no row deletes nothing without raising an error.
    this.__deletionAdapterOfMovie = new EntityDeletionOrUpdateAdapter<Movie>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `movies` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Movie value) {
        // The only placeholder is the WHERE id, so the other fields of the Movie are never read.
        stmt.bindLong(1, value.getId());
      }
    };
    // Rewrites every column of the row whose id matches; fields left null on the Movie overwrite
    // stored values with NULL instead of keeping them.
    this.__updateAdapterOfMovie = new EntityDeletionOrUpdateAdapter<Movie>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 20 follow the insert column order and placeholder 21 is the WHERE id.
        // For a Movie with id 7, both `id` and the WHERE clause get 7, so the key stays unchanged.
        // If no row has id 7, no row changes and no error is raised.
        return "UPDATE OR ABORT `movies` SET `id` = ?,`title` = ?,`description` = ?,`image_path` = ?,`poster_image_path` = ?,`banner_image` = ?,`posterImage` = ?,`url` = ?,`trailer_url` = ?,`subtitle_url` = ?,`duration` = ?,`duration_viewed` = ?,`total_duration` = ?,`rating` = ?,`content_rating` = ?,`category` = ?,`category_ar` = ?,`is_favorite` = ?,`is_ended` = ?,`last_event` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Movie value) {
        // Same positions and null handling as the insert binder above. Adding or reordering a
        // column means changing both binders and both SQL strings together.
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getImagePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImagePath());
        }
        if (value.getPosterImagePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPosterImagePath());
        }
        if (value.getBannerImage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBannerImage());
        }
        if (value.getPosterImage() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPosterImage());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUrl());
        }
        if (value.getTrailerUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTrailerUrl());
        }
        if (value.getSubtitleUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSubtitleUrl());
        }
        stmt.bindLong(11, value.getDuration());
        stmt.bindLong(12, value.getDurationViewed());
        stmt.bindLong(13, value.getTotalDuration());
        if (value.getRating() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRating());
        }
        if (value.getContentRating() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getContentRating());
        }
        if (value.getCategory() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCategory());
        }
        if (value.getCategoryAr() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCategoryAr());
        }
        // Uses the same 1/0 encoding as inserts, so an updated row still matches the is_favorite=1
        // filter.
        final int _tmp = value.isFavorite() ? 1 : 0;
        stmt.bindLong(18, _tmp);
        final int _tmp_1 = value.isEnded() ? 1 : 0;
        stmt.bindLong(19, _tmp_1);
        // A null timestamp clears last_event to NULL. That moves the row after all timestamped
        // rows in the two queries ordered by last_event desc.
        final Long _tmp_2 = Converters.dateToTimestamp(value.getLastEvent());
        if (_tmp_2 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, _tmp_2);
        }
        // The 21st placeholder is the row selector. It uses the same getId as position 1, which is
        // why an update can never move a row to a new id.
        stmt.bindLong(21, value.getId());
      }
    };
  }

  /**
   * Inserts every Movie in the varargs array in one transaction; an empty array commits a
   * transaction that runs no statements.
   */
  @Override
  public void insertAll(final Movie... movies) {
    // Throws before any work starts if the calling thread is inside a suspending Room transaction,
    // where this blocking call is not permitted.
    __db.assertNotSuspendingTransaction();
    // The transaction makes the batch all-or-nothing. Say three movies are passed and the second
    // fails under OR ABORT. The exception skips setTransactionSuccessful, and endTransaction rolls
    // back the first insert as well.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMovie.insert(movies);
      // Must run only after every insert has succeeded. Without it, endTransaction would roll back
      // even a fully successful batch.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure. It commits only if the success mark was set, and leaving
      // it out would keep the transaction open on this connection.
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose id equals movie.getId(). The count of affected rows from handle is
   * discarded, so callers cannot tell whether a row existed.
   */
  @Override
  public void delete(final Movie movie) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses the same begin, mark-success and end pattern as insertAll, so a failed delete leaves
      // the table unchanged.
      __deletionAdapterOfMovie.handle(movie);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites all columns of the row with this Movie's id. A Movie with no stored row changes
   * nothing and raises no error, so callers needing upsert behavior must insert first.
   */
  @Override
  public void update(final Movie movie) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count from handle is dropped, as in delete.
      __updateAdapterOfMovie.handle(movie);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every stored movie. The query has no ORDER BY, so row order is whatever SQLite yields
   * and callers should not depend on it.
   */
  @Override
  public List<Movie> getAllMovies() {
    final String _sql = "select * from movies";
    // Zero bind arguments. The pooled statement taken here is handed back by the release call in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument asks for the live cursor rather than a copied one, and null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name once, before the loop. That keeps the mapping correct whatever
      // order `select *` returns them in, and it throws if a column is missing from the table.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfPosterImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image_path");
      final int _cursorIndexOfBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "banner_image");
      final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "posterImage");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfTrailerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "trailer_url");
      final int _cursorIndexOfSubtitleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle_url");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDurationViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_viewed");
      final int _cursorIndexOfTotalDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "total_duration");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
      final int _cursorIndexOfContentRating = CursorUtil.getColumnIndexOrThrow(_cursor, "content_rating");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfCategoryAr = CursorUtil.getColumnIndexOrThrow(_cursor, "category_ar");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfIsEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ended");
      final int _cursorIndexOfLastEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event");
      // Sized from the row count up front. An empty table yields an empty list, never null.
      final List<Movie> _result = new ArrayList<Movie>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Movie _item;
        // A new Movie per row, filled only through setters, so Movie needs a no-argument
        // constructor and a setter for each column.
        _item = new Movie();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpTitle;
        // getString returns null for a NULL column, so a title stored as NULL comes back as null,
        // matching how the binders wrote it.
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final String _tmpImagePath;
        _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        _item.setImagePath(_tmpImagePath);
        final String _tmpPosterImagePath;
        _tmpPosterImagePath = _cursor.getString(_cursorIndexOfPosterImagePath);
        _item.setPosterImagePath(_tmpPosterImagePath);
        final String _tmpBannerImage;
        _tmpBannerImage = _cursor.getString(_cursorIndexOfBannerImage);
        _item.setBannerImage(_tmpBannerImage);
        final String _tmpPosterImage;
        _tmpPosterImage = _cursor.getString(_cursorIndexOfPosterImage);
        _item.setPosterImage(_tmpPosterImage);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpTrailerUrl;
        _tmpTrailerUrl = _cursor.getString(_cursorIndexOfTrailerUrl);
        _item.setTrailerUrl(_tmpTrailerUrl);
        final String _tmpSubtitleUrl;
        _tmpSubtitleUrl = _cursor.getString(_cursorIndexOfSubtitleUrl);
        _item.setSubtitleUrl(_tmpSubtitleUrl);
        final long _tmpDuration;
        // The three duration columns are read as longs, the same type the binders wrote.
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpDurationViewed;
        _tmpDurationViewed = _cursor.getLong(_cursorIndexOfDurationViewed);
        _item.setDurationViewed(_tmpDurationViewed);
        final long _tmpTotalDuration;
        _tmpTotalDuration = _cursor.getLong(_cursorIndexOfTotalDuration);
        _item.setTotalDuration(_tmpTotalDuration);
        final String _tmpRating;
        _tmpRating = _cursor.getString(_cursorIndexOfRating);
        _item.setRating(_tmpRating);
        final String _tmpContentRating;
        _tmpContentRating = _cursor.getString(_cursorIndexOfContentRating);
        _item.setContentRating(_tmpContentRating);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _item.setCategory(_tmpCategory);
        final String _tmpCategoryAr;
        _tmpCategoryAr = _cursor.getString(_cursorIndexOfCategoryAr);
        _item.setCategoryAr(_tmpCategoryAr);
        final boolean _tmpIsFavorite;
        final int _tmp;
        // Any nonzero integer reads as true. Only 0 gives false, so a stored 1 round-trips to
        // true.
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _tmpIsFavorite = _tmp != 0;
        _item.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpIsEnded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsEnded);
        _tmpIsEnded = _tmp_1 != 0;
        _item.setEnded(_tmpIsEnded);
        final Long _tmpLastEvent;
        // NULL is checked explicitly so that a missing last_event reaches fromTimestamp as a null
        // Long instead of a number.
        if (_cursor.isNull(_cursorIndexOfLastEvent)) {
          _tmpLastEvent = null;
        } else {
          _tmpLastEvent = _cursor.getLong(_cursorIndexOfLastEvent);
        }
        _item.setLastEvent(Converters.fromTimestamp(_tmpLastEvent));
        _result.add(_item);
      }
      // Returned only after every row is mapped. An exception partway through discards the partial
      // list.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally frees both even when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns only favorites, newest last_event first. SQLite sorts NULL below every value, so rows
   * with no last_event come at the end in this descending order.
   */
  @Override
  public List<Movie> getAllFavoriteMovies() {
    // The literal 1 matches the value the binders store for true. A row whose is_favorite held any
    // other nonzero value would be read as favorite elsewhere but left out here.
    final String _sql = "select * from movies where is_favorite=1 order by last_event desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs synchronously, with the same cursor settings as getAllMovies.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same name-based column lookup as getAllMovies. A schema change must be mirrored in all
      // four read methods.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfPosterImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image_path");
      final int _cursorIndexOfBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "banner_image");
      final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "posterImage");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfTrailerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "trailer_url");
      final int _cursorIndexOfSubtitleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle_url");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDurationViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_viewed");
      final int _cursorIndexOfTotalDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "total_duration");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
      final int _cursorIndexOfContentRating = CursorUtil.getColumnIndexOrThrow(_cursor, "content_rating");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfCategoryAr = CursorUtil.getColumnIndexOrThrow(_cursor, "category_ar");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfIsEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ended");
      final int _cursorIndexOfLastEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event");
      // An empty list, not null, when no favorites exist.
      final List<Movie> _result = new ArrayList<Movie>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Movie _item;
        _item = new Movie();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final String _tmpImagePath;
        _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        _item.setImagePath(_tmpImagePath);
        final String _tmpPosterImagePath;
        _tmpPosterImagePath = _cursor.getString(_cursorIndexOfPosterImagePath);
        _item.setPosterImagePath(_tmpPosterImagePath);
        final String _tmpBannerImage;
        _tmpBannerImage = _cursor.getString(_cursorIndexOfBannerImage);
        _item.setBannerImage(_tmpBannerImage);
        final String _tmpPosterImage;
        _tmpPosterImage = _cursor.getString(_cursorIndexOfPosterImage);
        _item.setPosterImage(_tmpPosterImage);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpTrailerUrl;
        _tmpTrailerUrl = _cursor.getString(_cursorIndexOfTrailerUrl);
        _item.setTrailerUrl(_tmpTrailerUrl);
        final String _tmpSubtitleUrl;
        _tmpSubtitleUrl = _cursor.getString(_cursorIndexOfSubtitleUrl);
        _item.setSubtitleUrl(_tmpSubtitleUrl);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpDurationViewed;
        _tmpDurationViewed = _cursor.getLong(_cursorIndexOfDurationViewed);
        _item.setDurationViewed(_tmpDurationViewed);
        final long _tmpTotalDuration;
        _tmpTotalDuration = _cursor.getLong(_cursorIndexOfTotalDuration);
        _item.setTotalDuration(_tmpTotalDuration);
        final String _tmpRating;
        _tmpRating = _cursor.getString(_cursorIndexOfRating);
        _item.setRating(_tmpRating);
        final String _tmpContentRating;
        _tmpContentRating = _cursor.getString(_cursorIndexOfContentRating);
        _item.setContentRating(_tmpContentRating);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _item.setCategory(_tmpCategory);
        final String _tmpCategoryAr;
        _tmpCategoryAr = _cursor.getString(_cursorIndexOfCategoryAr);
        _item.setCategoryAr(_tmpCategoryAr);
        final boolean _tmpIsFavorite;
        final int _tmp;
        // Every row here passed the is_favorite=1 filter, so this reads as true for each of them.
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _tmpIsFavorite = _tmp != 0;
        _item.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpIsEnded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsEnded);
        _tmpIsEnded = _tmp_1 != 0;
        _item.setEnded(_tmpIsEnded);
        final Long _tmpLastEvent;
        // NULL last_event becomes a null Long; these rows are the ones sorted last by the query.
        if (_cursor.isNull(_cursorIndexOfLastEvent)) {
          _tmpLastEvent = null;
        } else {
          _tmpLastEvent = _cursor.getLong(_cursorIndexOfLastEvent);
        }
        _item.setLastEvent(Converters.fromTimestamp(_tmpLastEvent));
        _result.add(_item);
      }
      // The list keeps the SQL order, so its first element has the largest last_event.
      return _result;
    } finally {
      // Cleanup runs on both paths, as in the other queries.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one movie by id and returns null when no row has that id, so callers must null-check
   * the result.
   */
  @Override
  public Movie getMovie(final int movieId) {
    final String _sql = "select * from movies where id = ?";
    // Declares one bind argument, which must be filled before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind positions start at 1. The int id is widened to a long to fit the statement's binding
    // method.
    _statement.bindLong(_argIndex, movieId);
    __db.assertNotSuspendingTransaction();
    // A blocking query on the caller's thread, like the other read methods.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same by-name column lookup as the list queries.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfPosterImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image_path");
      final int _cursorIndexOfBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "banner_image");
      final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "posterImage");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfTrailerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "trailer_url");
      final int _cursorIndexOfSubtitleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle_url");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDurationViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_viewed");
      final int _cursorIndexOfTotalDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "total_duration");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
      final int _cursorIndexOfContentRating = CursorUtil.getColumnIndexOrThrow(_cursor, "content_rating");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfCategoryAr = CursorUtil.getColumnIndexOrThrow(_cursor, "category_ar");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfIsEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ended");
      final int _cursorIndexOfLastEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event");
      final Movie _result;
      // Reads at most the first row. If the cursor is empty, moveToFirst returns false and the
      // method yields null instead of throwing.
      if(_cursor.moveToFirst()) {
        _result = new Movie();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _result.setDescription(_tmpDescription);
        final String _tmpImagePath;
        _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        _result.setImagePath(_tmpImagePath);
        final String _tmpPosterImagePath;
        _tmpPosterImagePath = _cursor.getString(_cursorIndexOfPosterImagePath);
        _result.setPosterImagePath(_tmpPosterImagePath);
        final String _tmpBannerImage;
        _tmpBannerImage = _cursor.getString(_cursorIndexOfBannerImage);
        _result.setBannerImage(_tmpBannerImage);
        final String _tmpPosterImage;
        _tmpPosterImage = _cursor.getString(_cursorIndexOfPosterImage);
        _result.setPosterImage(_tmpPosterImage);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result.setUrl(_tmpUrl);
        final String _tmpTrailerUrl;
        _tmpTrailerUrl = _cursor.getString(_cursorIndexOfTrailerUrl);
        _result.setTrailerUrl(_tmpTrailerUrl);
        final String _tmpSubtitleUrl;
        _tmpSubtitleUrl = _cursor.getString(_cursorIndexOfSubtitleUrl);
        _result.setSubtitleUrl(_tmpSubtitleUrl);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final long _tmpDurationViewed;
        _tmpDurationViewed = _cursor.getLong(_cursorIndexOfDurationViewed);
        _result.setDurationViewed(_tmpDurationViewed);
        final long _tmpTotalDuration;
        _tmpTotalDuration = _cursor.getLong(_cursorIndexOfTotalDuration);
        _result.setTotalDuration(_tmpTotalDuration);
        final String _tmpRating;
        _tmpRating = _cursor.getString(_cursorIndexOfRating);
        _result.setRating(_tmpRating);
        final String _tmpContentRating;
        _tmpContentRating = _cursor.getString(_cursorIndexOfContentRating);
        _result.setContentRating(_tmpContentRating);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _result.setCategory(_tmpCategory);
        final String _tmpCategoryAr;
        _tmpCategoryAr = _cursor.getString(_cursorIndexOfCategoryAr);
        _result.setCategoryAr(_tmpCategoryAr);
        final boolean _tmpIsFavorite;
        final int _tmp;
        // Same 0/1 decoding as the list queries: any nonzero value means favorite.
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _tmpIsFavorite = _tmp != 0;
        _result.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpIsEnded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsEnded);
        _tmpIsEnded = _tmp_1 != 0;
        _result.setEnded(_tmpIsEnded);
        final Long _tmpLastEvent;
        // A NULL timestamp gives a null Long to fromTimestamp, as in the other read methods.
        if (_cursor.isNull(_cursorIndexOfLastEvent)) {
          _tmpLastEvent = null;
        } else {
          _tmpLastEvent = _cursor.getLong(_cursorIndexOfLastEvent);
        }
        _result.setLastEvent(Converters.fromTimestamp(_tmpLastEvent));
      } else {
        // A missing id is reported as null rather than as an exception.
        _result = null;
      }
      return _result;
    } finally {
      // The pooled statement is released only after the cursor is closed, on both the found and
      // not-found paths.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns movies with some recorded viewing, most recent last_event first. For example, a row
   * with duration_viewed 120 is included, while one with 0 is left out.
   */
  @Override
  public List<Movie> getMoviesViewed() {
    // The filter is strictly greater than 0, so a row with a negative duration_viewed is also left
    // out. Rows with NULL last_event sort after all timestamped rows in this descending order.
    final String _sql = "select * from movies where duration_viewed > 0 order by last_event desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Blocking and uncancellable, like the other queries.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved before the loop, as in getAllMovies.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_path");
      final int _cursorIndexOfPosterImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image_path");
      final int _cursorIndexOfBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "banner_image");
      final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "posterImage");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfTrailerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "trailer_url");
      final int _cursorIndexOfSubtitleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle_url");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDurationViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_viewed");
      final int _cursorIndexOfTotalDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "total_duration");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
      final int _cursorIndexOfContentRating = CursorUtil.getColumnIndexOrThrow(_cursor, "content_rating");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfCategoryAr = CursorUtil.getColumnIndexOrThrow(_cursor, "category_ar");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfIsEnded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ended");
      final int _cursorIndexOfLastEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event");
      // Empty list, not null, when nothing has been viewed.
      final List<Movie> _result = new ArrayList<Movie>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Movie _item;
        _item = new Movie();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final String _tmpImagePath;
        _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        _item.setImagePath(_tmpImagePath);
        final String _tmpPosterImagePath;
        _tmpPosterImagePath = _cursor.getString(_cursorIndexOfPosterImagePath);
        _item.setPosterImagePath(_tmpPosterImagePath);
        final String _tmpBannerImage;
        _tmpBannerImage = _cursor.getString(_cursorIndexOfBannerImage);
        _item.setBannerImage(_tmpBannerImage);
        final String _tmpPosterImage;
        _tmpPosterImage = _cursor.getString(_cursorIndexOfPosterImage);
        _item.setPosterImage(_tmpPosterImage);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final String _tmpTrailerUrl;
        _tmpTrailerUrl = _cursor.getString(_cursorIndexOfTrailerUrl);
        _item.setTrailerUrl(_tmpTrailerUrl);
        final String _tmpSubtitleUrl;
        _tmpSubtitleUrl = _cursor.getString(_cursorIndexOfSubtitleUrl);
        _item.setSubtitleUrl(_tmpSubtitleUrl);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpDurationViewed;
        // Every row here holds a value above 0 in this column because of the WHERE clause.
        _tmpDurationViewed = _cursor.getLong(_cursorIndexOfDurationViewed);
        _item.setDurationViewed(_tmpDurationViewed);
        final long _tmpTotalDuration;
        _tmpTotalDuration = _cursor.getLong(_cursorIndexOfTotalDuration);
        _item.setTotalDuration(_tmpTotalDuration);
        final String _tmpRating;
        _tmpRating = _cursor.getString(_cursorIndexOfRating);
        _item.setRating(_tmpRating);
        final String _tmpContentRating;
        _tmpContentRating = _cursor.getString(_cursorIndexOfContentRating);
        _item.setContentRating(_tmpContentRating);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _item.setCategory(_tmpCategory);
        final String _tmpCategoryAr;
        _tmpCategoryAr = _cursor.getString(_cursorIndexOfCategoryAr);
        _item.setCategoryAr(_tmpCategoryAr);
        final boolean _tmpIsFavorite;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _tmpIsFavorite = _tmp != 0;
        _item.setIsFavorite(_tmpIsFavorite);
        final boolean _tmpIsEnded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsEnded);
        _tmpIsEnded = _tmp_1 != 0;
        _item.setEnded(_tmpIsEnded);
        final Long _tmpLastEvent;
        // NULL is tested first so it is not read as a number, then turned back into a null Long.
        if (_cursor.isNull(_cursorIndexOfLastEvent)) {
          _tmpLastEvent = null;
        } else {
          _tmpLastEvent = _cursor.getLong(_cursorIndexOfLastEvent);
        }
        _item.setLastEvent(Converters.fromTimestamp(_tmpLastEvent));
        _result.add(_item);
      }
      // The list keeps SQL order, so the most recently touched viewed movie is at index 0.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally frees both even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
