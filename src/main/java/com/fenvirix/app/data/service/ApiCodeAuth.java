/*
 * Declares the Retrofit endpoints served from the auth_link base URL: live channels, channel and
 * radio categories, feature lists, ads, version, and the code and token checks. Paths with a
 * leading slash resolve from the host root, and the @Url methods take a full address. Each method
 * returns a cold Single that performs one request per subscription.
 */
package com.fenvirix.app.data.service;

import com.fenvirix.app.model.AppUpdateModel;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.model.CheckCodeResponse;
import com.fenvirix.app.model.Feature;
import com.fenvirix.app.model.HomeAdsModel;
import com.fenvirix.app.model.Radio;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiCodeAuth {
    @GET("/api/live")
    Single<ArrayList<Channel>> getChannelList();

    @GET("/api/check")
    Single<CheckCodeResponse> checkCode(@Query("code") String code, @Query("uuid") String uuid, @Query("tv_version") String tvVersion);

    @GET("/api/check1")
    Single<CheckCodeResponse> checkCode1(@Query("code") String code, @Query("uuid") String uuid, @Query("tv_version") String tvVersion);

    /**
     * tvVersion is sent under the query name time_not_in_use, and Retrofit omits any query
     * parameter whose value is null.
     */
    @GET("/api/category")
    Single<List<String>> getChannelCategoryList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("/api/radio")
    Single<ArrayList<Channel>> getCategoryRadioList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("/api/radio/id/{id}")
    Single<Radio> getCategoryParticularRadioList(@Path("id") String id, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("/api/category/id/{categoryid}")
    Single<ArrayList<Channel>> getCategoryChannels(@Path("categoryid") String categoryId, @Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET("/api/live?")
    Single<ArrayList<Channel>> searchChannelList(@Query("title") String title);

    /**
     * With no leading slash, this path is appended to the base URL's own path instead of starting
     * at the host root.
     */
    @GET("api/list/features")
    Single<List<Feature>> getFeatureMovieList(@Query("code") String code, @Query("time_not_in_use") String tvVersion, @Query("token") String token);

    @GET
    Single<List<HomeAdsModel>> getHomeAdsList(@Url String url);

    /**
     * A PUT with no body; Gson parses whatever JSON comes back into generic objects.
     */
    @PUT
    Single<Object> setAdsCount(@Url String url);

    @GET("/api/version")
    Single<AppUpdateModel> getVersion();

    /**
     * The email parameter is sent under the query name movie.
     */
    @GET("/api/check_token")
    Single<CheckCodeResponse> checkToken(@Query("token") String token, @Query("uuid") String uuid, @Query("movie") String email,
                                         @Query("device_type") String deviceType, @Query("android_version") String androidVersion,
                                         @Query("ip_address") String ipAddress);
}
