/*
 * Central data access point for the app: one shared instance combines a Room database for locally
 * stored channels, movies, episodes and series, a preference store for device settings and account
 * values, and an ApiRequest for server calls. Local methods run synchronously against the database
 * and return plain values. Remote methods return RxJava Single results produced by ApiRequest,
 * usually forwarding a code, time and token triple unchanged. getInstance must be called first; it
 * builds all three collaborators once, and every later caller shares them.
 */
package com.fenvirix.app;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.room.Room;

import com.fenvirix.app.data.request.ApiRequest;
import com.fenvirix.app.data.storage.AppDatabase;
import com.fenvirix.app.data.storage.PreferenceHandler;
import com.fenvirix.app.model.AppUpdateModel;
import com.fenvirix.app.model.AuthResponse;
import com.fenvirix.app.model.Category;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.model.CheckCodeResponse;
import com.fenvirix.app.model.Episode;
import com.fenvirix.app.model.Feature;
import com.fenvirix.app.model.HomeAdsModel;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.MovieCategory;
import com.fenvirix.app.model.Radio;
import com.fenvirix.app.model.RegisterModel;
import com.fenvirix.app.model.SavePassword;
import com.fenvirix.app.model.Season;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Subtitle;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.model.UpdateEpisodeResponse;
import com.fenvirix.app.util.Constants;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppRepository {
    private static AppRepository instance;
    private ApiRequest apiRequest;
    private Context context;
    private PreferenceHandler prefHandler;
    private AppDatabase database;

    private AppRepository(Context context) {
        this.context = context;
        this.apiRequest = new ApiRequest(context);
        this.prefHandler = new PreferenceHandler(context);
        // The database file is named "showtv", and the migrations cover each schema step from 1 up
        // to 8 so an existing install is upgraded in order. allowMainThreadQueries lets every DAO
        // call in this class run synchronously on whatever thread calls it, including the UI
        // thread.
        this.database = Room.databaseBuilder(context, AppDatabase.class, "showtv")
                .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6, AppDatabase.MIGRATION_6_7, AppDatabase.MIGRATION_7_8)
                .allowMainThreadQueries().build();
    }

    /**
     * The repository and its database are built on the first call only; the Context given then is
     * kept, and Context arguments on later calls are ignored.
     */
    public static AppRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AppRepository(context);
        }

        return instance;
    }

    public void insertChannelFavorite(Channel channel) {
        database.channelDao().insertAll(channel);
    }

    /**
     * Copies the DAO result into a fresh ArrayList, so the caller can add or remove items without
     * touching the list the DAO returned.
     */
    public ArrayList<Channel> getChannelFavoriteList() {
        return new ArrayList<>(database.channelDao().getAllChannels());
    }

    public void unfavoriteChannel(Channel channel) {
        database.channelDao().delete(channel);
    }

    public void insertMovie(Movie movie) {
        database.movieDao().insertAll(movie);
    }

    public void updateMovie(Movie movie) {
        database.movieDao().update(movie);
    }

    public void deleteMovie(Movie movie) {
        database.movieDao().delete(movie);
    }

    public void insertEpisode(Episode episode) {
        database.episodeDao().insertAll(episode);
    }

    public void updateEpisode(Episode episode) {
        database.episodeDao().update(episode);
    }

    public void deleteEpisode(Episode episode) {
        database.episodeDao().delete(episode);
    }

    public Episode getEpisode(int id) {
        return database.episodeDao().getEpisode(id);
    }

    /**
     * Sets the flag on the caller's own object before writing it, so the passed Movie already
     * reflects the new favourite state once the call returns.
     */
    public void favoriteMovie(Movie movie) {
        movie.setIsFavorite(true);
        database.movieDao().update(movie);
    }

    public void unfavoriteMovie(Movie movie) {
        movie.setIsFavorite(false);
        database.movieDao().update(movie);
    }

    /**
     * Kept in preferences under "uuid", so it survives restarts; clearCache does not remove it
     * because that method clears only database tables.
     */
    public String getUUID() {
        return prefHandler.getString("uuid");
    }

    public void setUUID(String uuid) {
        prefHandler.putString("uuid", uuid);
    }

    public String getActiveCode() {
        return prefHandler.getString("active_code");
    }

    public void setActiveCode(String activeCode) {
        prefHandler.putString("active_code", activeCode);
    }

    /**
     * Only the stored activation code is dropped; the token, UUID and other preference values
     * stay.
     */
    public void removeActiveCode() {
        prefHandler.removeString("active_code");
    }

    /**
     * Writes whatever viewed position the caller already set on the Movie; like updateMovie and
     * setTheMovieEnded, this method changes no field itself.
     */
    public void setViewedDuration(Movie movie) {
        database.movieDao().update(movie);
    }

    public List<Movie> getAllMovies() {
        return database.movieDao().getAllMovies();
    }

    public List<Movie> getAllFavoriteMovies() {
        return database.movieDao().getAllFavoriteMovies();
    }

    public Movie getMovieFromDatabase(int movieId) {
        return database.movieDao().getMovie(movieId);
    }

    public List<Movie> getMoviesViewed() {
        return database.movieDao().getMoviesViewed();
    }

    public List<Series> getSeriesViewed() {
        return database.seriesDao().getSeriesViewed();
    }

    public List<Series> getAllSeries() {
        return database.seriesDao().getAll();
    }

    public List<Series> getAllFavoriteSeries() {
        return database.seriesDao().getAllFavorites();
    }

    /**
     * Reads the locally stored series by numeric id; the String overload further down fetches a
     * series from the server instead.
     */
    public Series getSeries(int id) {
        return database.seriesDao().getSeries(id);
    }

    public void insertSeries(Series series) {
        database.seriesDao().insertAll(series);
    }

    public void deleteSeries(Series series) {
        database.seriesDao().delete(series);
    }

    public void updateSeries(Series series) {
        database.seriesDao().update(series);
    }

    public void favoriteSeries(Series series) {
        series.setIsFavorite(true);
        database.seriesDao().update(series);
    }

    public void unfavoriteSeries(Series series) {
        series.setIsFavorite(false);
        database.seriesDao().update(series);
    }

    /**
     * From here the server methods forward their arguments unchanged to ApiRequest: code, time and
     * token are passed through as given, and this class saves no result to the database or
     * preferences.
     */
    public Single<List<String>> getChannelCategoryList(String code, String time, String token) {
        return apiRequest.getChannelCategoryList(code, time, token);
    }

    public Single<ArrayList<Channel>> getRadioCategoryList(String code, String time, String token) {
        return apiRequest.getRadioCategoryList(code, time, token);
    }

    public Single<Radio> getRadioParticularCategoryList(String id, String code, String time, String token) {
        return apiRequest.getRadioParticularCategoryList(id, code, time, token);
    }

    public Single<Channel> getChannel(String id) {
        return apiRequest.getChannel(id);
    }

    public Single<ArrayList<Channel>> getChannelList() {
        return apiRequest.getChannelList();
    }

    public Single<ArrayList<Channel>> searchChannel(String title) {
        return apiRequest.searchChannel(title);
    }

    public Single<ArrayList<Channel>> getCategoryChannels(String categoryId, String code, String time, String token) {
        return apiRequest.getCategoryChannels(categoryId, code, time, token);
    }

    public Single<List<Movie>> getMovieList(String code, String time, String token) {
        return apiRequest.getMovieList(code, time, token);
    }

    public Single<List<Feature>> getFeatureMovieList(String code, String time, String token) {
        return apiRequest.getFeatureMovieList(code, time, token);
    }

    /**
     * The caller supplies the URL rather than it being built from getBaseUrl, and the call maps
     * onto ApiRequest.getAdsList.
     */
    public Single<List<HomeAdsModel>> getHomeAdsList(String url) {
        return apiRequest.getAdsList(url);
    }

    public Single<Object> setAdsCounter(String id) {
        return apiRequest.setAdsCounter(id);
    }

    public Single<Movie> getMovieFromApi(String id, String code, String time, String token) {
        return apiRequest.getMovie(id, code, time, token);
    }

    public Single<List<MovieCategory>> getMovieCategoryList(String code, String time, String token) {
        return apiRequest.getMovieCategoryList(code, time, token);
    }

    public Single<List<Movie>> getCategoryMovieList(String categoryId, String code, String time, String token) {
        return apiRequest.getCategoryMovieList(categoryId, code, time, token);
    }

    public Single<List<Series>> getSeriesList(String code, String time, String token) {
        return apiRequest.getSeriesList(code, time, token);
    }

    public Single<Series> getSeries(String seriesId, String code, String time, String token) {
        return apiRequest.getSeries(seriesId, code, time, token);
    }

    public Single<List<Category>> getSeriesCategoryList(String code, String time, String token) {
        return apiRequest.getSeriesCategoryList(code, time, token);
    }

    public Single<List<Series>> getCategorySeriesList(String categoryId, String code, String time, String token) {
        return apiRequest.getCategorySeriesList(categoryId, code, time, token);
    }

    public Single<List<Season>> getSeriesSeasonList(String seriesId, String code, String time, String token) {
        return apiRequest.getSeriesSeasonList(seriesId, code, time, token);
    }

    public Single<Season> getSeriesSeason(String seriesId, String seasonId) {
        return apiRequest.getSeriesSeason(seriesId, seasonId);
    }

    /**
     * Reads this package's versionCode from the PackageManager and sends it as a decimal string
     * next to the UUID and code, so a versionCode of 22 goes out as "22".
     */
    public Single<CheckCodeResponse> checkCode(String uuid, String code) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return apiRequest.checkCode(uuid, code, String.valueOf(pInfo.versionCode));
    }

    /**
     * Gathers the version the same way as checkCode; the only difference is that it calls
     * ApiRequest.checkCode1.
     */
    public Single<CheckCodeResponse> checkCode1(String uuid, String code){
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return apiRequest.checkCode1(uuid, code, String.valueOf(pInfo.versionCode));
    }
    /**
     * Adds the device IP stored under the preference key "ip"; no method in this class writes that
     * key, so the value is whatever another part of the app saved there.
     */
    public Single<CheckCodeResponse> checkToken(String token, String uuid, String movie) {
        String deviceIp = prefHandler.getString("ip");
        return apiRequest.checkToken(token, uuid, movie, deviceIp);
    }

    public Single<AppUpdateModel> getVersion() {
        return apiRequest.getVersion();
    }

    public Single<List<Episode>> getSeasonEpisodeList(String seriesId, String seasonId, String code, String time, String token) {
        return apiRequest.getSeasonEpisodeList(seriesId, seasonId, code, time, token);
    }

    public Single<List<Series>> searchSeriesByTitle(String title, String code, String time, String token) {
        return apiRequest.searchSeriesByTitle(title, code, time, token);
    }

    public Single<List<Series>> searchSeriesByTag(String tag) {
        return apiRequest.searchSeriesByTag(tag);
    }

    public Single<UpdateEpisodeResponse> updateEpisodeById(String id, String code, String time, String token) {
        return apiRequest.updateEpisodeById(id, code, time, token);
    }

    public Single<SavePassword> savePassword(SavePassword savePassword) {
        return apiRequest.savePassword(savePassword);
    }

    public Single<RegisterModel> saveRegisterInfo(RegisterModel registerModel) {
        return apiRequest.saveRegisterInfo(registerModel);
    }

    public Single<List<Series>> searchSeriesByDescription(String description, String code, String time, String token) {
        return apiRequest.searchSeriesByDescription(description, code, time, token);
    }

    public Single<List<Movie>> searchMovieByTitle(String title, String code, String time, String token) {
        return apiRequest.searchMovieByTitle(title, code, time, token);
    }

    public Single<List<Movie>> searchMovieByTag(String tag) {
        return apiRequest.searchMovieByTag(tag);
    }

    public Single<List<Movie>> searchMovieByDescription(String description, String code, String time, String token) {
        return apiRequest.searchMovieByDescription(description, code, time, token);
    }

    public Single<List<Tag>> getTagList(String code, String time, String token) {
        return apiRequest.getTagList(code, time, token);
    }

    public Single<List<Category>> getCategoryList() {
        return apiRequest.getCategoryList();
    }

    public Single<AppUpdateModel> getAppUpdate() {
        return apiRequest.getAppUpdate();
    }

    /**
     * The device locale only supplies the fallback for the preference lookup: "ar" maps to "ar"
     * and every other language to "en". A stored choice is returned as saved, so a French device
     * with nothing stored yields "en".
     */
    public String getLanguage() {
        String defaultLanguage;
        String deviceLanguage = Locale.getDefault().getLanguage();

        switch (deviceLanguage) {
            case "ar":
                defaultLanguage = "ar";
                break;
            default:
                defaultLanguage = "en";
                break;
        }

        return prefHandler.getString("language", defaultLanguage);
    }

    /**
     * Rejects any value missing from Constants.LANGUAGES with an IllegalArgumentException before
     * anything is stored, so no unlisted language is ever saved through this method.
     */
    public void setLanguage(String language) {
        if (!Arrays.asList(Constants.LANGUAGES).contains(language)) {
            throw new IllegalArgumentException("Language must be supported in com.fenvirix.app.util.Constants");
        }

        prefHandler.putString("language", language);
    }

    public boolean getHideContent() {
        return prefHandler.getBoolean("hide_content", false);
    }

    public void setHideContent(boolean hideContent) {
        prefHandler.putBoolean("hide_content", hideContent);
    }

    /**
     * Reads the key "auto_intro_new" and returns false when it was never set.
     */
    public boolean getAutoIntro() {
        return prefHandler.getBoolean("auto_intro_new", false);
    }

    public void setAutoIntro(boolean autoIntro) {
        prefHandler.putBoolean("auto_intro_new", autoIntro);
    }

    /**
     * Falls back to a fixed built-in default when no password has been saved, so a fresh install
     * still has a value to compare against.
     */
    public String getPassword() {
        return prefHandler.getString("password", "1234");
    }

    public void setPassword(String password) {
        prefHandler.putString("password", password);
    }

    public Single<List<Subtitle>> getSubtitleList(String videoUrl, String code, String time, String token) {
        return apiRequest.getSubtitleList(videoUrl, code, time, token);
    }

    /**
     * The category and three tag ids are forwarded as given and choose which series the server
     * recommends.
     */
    public Single<List<Series>> getRecommendedSeries(int category1, int tag1, int tag2, int tag3) {
        return apiRequest.getRecommendedSeries(category1, tag1, tag2, tag3);
    }

    public Single<List<Movie>> getRecommendedMovies(int category1, int tag1, int tag2, int tag3) {
        return apiRequest.getRecommendedMovies(category1, tag1, tag2, tag3);
    }

    public Single<AuthResponse> getAuthData(String mac) {
        return apiRequest.getAuthData(mac);
    }

    public void setTheMovieEnded(Movie movie) {
        database.movieDao().update(movie);
    }

    /**
     * Wipes every Room table, including favourite channels, movies, series and episodes;
     * preference values such as the token, code and language stay in place.
     */
    public void clearCache() {
        database.clearAllTables();
    }

    public String getDaysLeft() {
        return prefHandler.getString("days_left");
    }

    /**
     * Stored as text, so a call with 30 is read back by getDaysLeft as the string "30".
     */
    public void setDaysLeft(int days) {
        prefHandler.putString("days_left", String.valueOf(days));
    }

    public Single<UpdateEpisodeResponse> updateMovieById(String movieId, String code, String time, String token) {
        return apiRequest.updateMovieById(movieId, code, time, token);
    }

    /**
     * Comes from the api_link string resource, not from preferences, so this class offers no way
     * to change it at runtime.
     */
    public String getBaseUrl() {
        return context.getString(R.string.api_link);
    }

    public String getPhoneNumber() {
        return prefHandler.getString("phone_number");
    }

    public void setPhoneNumber(String phone) {
        prefHandler.putString("phone_number", phone);
    }

    /**
     * The stored token is separate from the token arguments of the server methods above; callers
     * pass that value in themselves.
     */
    public String getToken() {
        return prefHandler.getString("token");
    }

    public void setToken(String token) {
        prefHandler.putString("token", token);
    }


}
