/*
 * Declares the content endpoints behind api_link: channels, movies, series, seasons, episodes,
 * searches, tags, subtitles, recommendations, the update check, and the password and registration
 * posts. Most methods take the code, tvVersion and token triple as query parameters, with
 * tvVersion sent as time_not_in_use; a few take only path values or a JSON body. Paths come in two
 * forms: those starting with a slash resolve from the host root, and the rest are appended to the
 * base URL's path. With a base path of /v2/, "api/movie/all" becomes /v2/api/movie/all, while
 * "/update" stays /update.
 */
package com.fenvirix.app.data.service;

import com.fenvirix.app.model.AppUpdateModel;
import com.fenvirix.app.model.Category;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.model.Episode;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.MovieCategory;
import com.fenvirix.app.model.RegisterModel;
import com.fenvirix.app.model.SavePassword;
import com.fenvirix.app.model.Season;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Subtitle;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.model.UpdateEpisodeResponse;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    @GET("/api/channel/category/all")
    Single<List<String>> getChannelCategoryList();

    /**
     * Leading slash, so this is fetched from the host root whatever path the base URL carries.
     */
    @GET("/update")
    Single<AppUpdateModel> getAppUpdate();

    @GET("/api/channel/all")
    Single<ArrayList<Channel>> getChannelList();

    @GET("/api/channel/id/{id}")
    Single<Channel> getChannel(@Path("id") String id);

    @GET("/api/channel/category/id/{categoryid}")
    Single<ArrayList<Channel>> getCategoryChannels(@Path("categoryid") String categoryId);

    @GET("api/movie/category/all")
    Single<List<MovieCategory>> getMovieCategoryList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/movie/category/id/{categoryid}")
    Single<List<Movie>> getCategoryMovieList(@Path("categoryid") String categoryId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/movie/all")
    Single<List<Movie>> getMovieList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/movie/id/{id}")
    Single<Movie> getMovie(@Path("id") String id, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/series/all")
    Single<List<Series>> getSeriesList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/series/id/{seriesId}")
    Single<Series> getSeries(@Path("seriesId") String seriesId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/series/category/all")
    Single<List<Category>> getSeriesCategoryList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/series/category/id/{categoryId}")
    Single<List<Series>> getCategorySeriesList(@Path("categoryId") String categoryId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/series/id/{seriesId}/season/all")
    Single<List<Season>> getSeriesSeasonList(@Path("seriesId") String seriesId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    /**
     * Shares its path with getSeasonEpisodeList but starts at the host root, sends no credentials
     * and decodes a single Season.
     */
    @GET("/api/series/id/{seriesId}/season/id/{seasonId}")
    Single<Season> getSeriesSeason(@Path("seriesId") String seriesId, @Path("seasonId") String seasonId);

    /**
     * Same server path as getSeriesSeason, decoded here as a list of episodes; being relative, it
     * gets the base path prepended.
     */
    @GET("api/series/id/{seriesId}/season/id/{seasonId}")
    Single<List<Episode>> getSeasonEpisodeList(@Path("seriesId") String seriesId, @Path("seasonId") String seasonId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    /**
     * Path values are percent-encoded, so a slash in the title becomes %2F and stays inside one
     * segment.
     */
    @GET("api/series/search/title/{title}")
    Single<List<Series>> searchSeriesByTitle(@Path("title") String title, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/series/search/description/{description}")
    Single<List<Series>> searchSeriesByDescription(@Path("description") String description, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    /**
     * Tag searches take only the tag and send no credentials, unlike the title and description
     * searches.
     */
    @GET("/api/series/search/tag/{tag}")
    Single<List<Series>> searchSeriesByTag(@Path("tag") String tag);

    @GET("api/movie/search/description/{description}")
    Single<List<Movie>> searchMovieByDescription(@Path("description") String description, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/movie/search/title/{title}")
    Single<List<Movie>> searchMovieByTitle(@Path("title") String title, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("/api/movie/search/tag/{tag}")
    Single<List<Movie>> searchMovieByTag(@Path("tag") String tag);

    /**
     * Gson serializes the body object to JSON, and the reply is decoded back into the same type.
     */
    @POST("/password")
    Single<SavePassword> savePassword(@Body SavePassword savePassword);

    /**
     * A PUT with no body; the id goes in the path and the credentials in the query. The movie
     * variant below returns the same response type.
     */
    @PUT("api/series/episode/{id}/update")
    Single<UpdateEpisodeResponse> updateEpisodeById(@Path("id") String episodeId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @PUT("api/movie/{id}/update")
    Single<UpdateEpisodeResponse> updateMovieById(@Path("id") String movieId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("api/list/tag")
    Single<List<Tag>> getTagList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("/api/list/category")
    Single<List<Category>> getCategoryList();

    /**
     * The trailing slash is kept in the request path; videoUrl is an encoded query value, so
     * characters like & or = in it stay inside the one parameter.
     */
    @GET("/api/subtitle/all/")
    Single<List<Subtitle>> getSubtitleList(@Query("videoUrl") String url, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    /**
     * Primitive ints are always sent, zeros included, since Retrofit drops only null query values.
     */
    @GET("/api/series/recommended/")
    Single<List<Series>> getRecommendedSeries(@Query("category1") int category1, @Query("tag1") int tag1, @Query("tag2") int tag2, @Query("tag3") int tag3);

    @GET("/api/movie/recommended/")
    Single<List<Movie>> getRecommendedMovies(@Query("category1") int category1, @Query("tag1") int tag1, @Query("tag2") int tag2, @Query("tag3") int tag3);

    /**
     * Posted to the host root; Gson writes the model as the JSON body and decodes the reply as a
     * RegisterModel.
     */
    @POST("/register")
    Single<RegisterModel> saveRegisterInfo(@Body RegisterModel registerModel);
}
