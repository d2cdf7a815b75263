/*
 * Builds three Retrofit clients that share one OkHttp client, and exposes Rx Single wrappers that
 * forward to three service interfaces. Each interface sits behind its own base URL, read from
 * string resources, so the wrapper a caller picks decides which host answers. Callers construct
 * this with a Context and then call a wrapper. No request is sent until the returned Single is
 * subscribed, and each subscription sends a fresh request. Most wrappers pass the code, tv_version
 * and token triple straight through unchanged.
 */
package com.fenvirix.app.data.request;

import android.content.Context;
import android.os.Build;

import com.fenvirix.app.BuildConfig;
import com.fenvirix.app.R;
import com.fenvirix.app.data.TLSSocketFactory;
import com.fenvirix.app.data.service.ApiCodeAuth;
import com.fenvirix.app.data.service.ApiService;
import com.fenvirix.app.data.service.ApiServiceAuth;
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

import io.reactivex.Single;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Query;

public class ApiRequest {
    /**
     * Held for this object's lifetime; the constructor reads the three base URLs from it.
     */
    Context context;
    private ApiService service;
    private ApiServiceAuth serviceAuth;
    private ApiCodeAuth apiCodeAuth;
    private Retrofit retrofit, retrofitAuth;
    /**
     * Static, so each new ApiRequest overwrites it, and any code reading
     * ApiRequest.retrofitCodeAuth sees the instance built by the latest constructor.
     */
    public static Retrofit retrofitCodeAuth;
    public static final String videoAdsUrl = "https://api.streamhub.example/api/ads?type=2";
    public static final String homeAdsUrl = "https://api.streamhub.example/api/ads";
    private final String TAG = "fenvirix";
    /**
     * Prefix for setAdsCounter; it ends in a slash, so an appended id such as 42 becomes the last
     * path segment.
     */
    private final String adsCounterUrl = "https://api.streamhub.example/api/inc/ads/";
    /**
     * All three Retrofit instances get the same client, so they share its TLS setup, User-Agent
     * header, logging and connection pool. RxJava2CallAdapterFactory.create() runs each call on
     * the thread that subscribes, so callers must subscribe off Android's main thread.
     */
    public ApiRequest(Context context){
        this.context = context;
        OkHttpClient client = null;
        try {
            client = buildClient();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Base URL for ApiService; paths there with a leading slash resolve from the host root,
        // and paths without one are appended to this URL's path.
        retrofit = new Retrofit.Builder().baseUrl(context.getString(R.string.api_link))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build();

        retrofitAuth = new Retrofit.Builder().baseUrl(context.getString(R.string.api_auth_link))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build();

        // Base URL for ApiCodeAuth, which serves live channels, radio, ads, version and the code
        // and token checks.
        retrofitCodeAuth = new Retrofit.Builder().baseUrl(context.getString(R.string.auth_link))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build();

        // create only builds proxies; no network work happens until a returned Single is
        // subscribed.
        service = retrofit.create(ApiService.class);
        serviceAuth = retrofitAuth.create(ApiServiceAuth.class);
        apiCodeAuth = retrofitCodeAuth.create(ApiCodeAuth.class);
    }

    /**
     * TLS setup errors are printed and swallowed, so the client still builds, falling back to
     * OkHttp's default socket factory.
     */
    private OkHttpClient buildClient() throws KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TLSSocketFactory tlsSocketFactory = null;
        try {
            tlsSocketFactory = new TLSSocketFactory();

            // OkHttp's sslSocketFactory overload needs both a factory and a trust manager, so the
            // custom factory is installed only when it supplies one; otherwise the platform
            // default stays.
            if (tlsSocketFactory.getTrustManager() != null) {
                builder.sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager());
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Application interceptors run in the order added, so this rewrite happens before the
        // logging interceptor below sees the request, and logged headers include the User-Agent.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // header replaces any existing User-Agent rather than adding a second one, so
                // every request from all three services carries this single value.
                Request newRequest = request.newBuilder()
                        .header("User-Agent", "ShowTvApplication")
                        .build();
                return chain.proceed(newRequest);
            }
        });

        // Request bodies and query strings carry tokens and passwords, so only log them in debug builds
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(logging);
        return builder.build();
    }

    /**
     * Channel categories come from the ApiCodeAuth host, with the credentials sent as query
     * parameters.
     */
    public Single<List<String>> getChannelCategoryList(String code, String tv_version, String token) {
        return apiCodeAuth.getChannelCategoryList(code, tv_version, token);
    }

    public Single<ArrayList<Channel>> getRadioCategoryList(String code, String tv_version, String token) {
        return apiCodeAuth.getCategoryRadioList(code, tv_version, token);
    }

    /**
     * The id goes into the path and the other three go in as query parameters; tv_version is sent
     * under the name time_not_in_use, as in every call that takes it.
     */
    public Single<Radio> getRadioParticularCategoryList(String id, String code, String tv_version, String token) {
        return apiCodeAuth.getCategoryParticularRadioList(id, code, tv_version, token);
    }


    public Single<Channel> getChannel(String id) {
        return service.getChannel(id);
    }

    /**
     * Unlike getChannel, which asks the ApiService host, the channel list and search come from the
     * ApiCodeAuth host and send no code or token.
     */
    public Single<ArrayList<Channel>> getChannelList() {
        return apiCodeAuth.getChannelList();
    }

    public Single<ArrayList<Channel>> searchChannel(String title) {
        return apiCodeAuth.searchChannelList(title);
    }

    public Single<ArrayList<Channel>> getCategoryChannels(String id, String code, String tv_version, String token) {
        return apiCodeAuth.getCategoryChannels(id, code, tv_version, token);
    }

    public Single<List<MovieCategory>> getMovieCategoryList(String code, String tv_version, String token) {
        return service.getMovieCategoryList(code, tv_version, token);
    }

    public Single<List<Movie>> getCategoryMovieList(String id, String code, String tv_version, String token) {
        return service.getCategoryMovieList(id, code, tv_version, token);
    }

    public Single<List<Movie>> getMovieList(String code, String tv_version, String token) {
        return service.getMovieList(code, tv_version, token);
    }
    public Single<List<Feature>> getFeatureMovieList(String code, String tv_version, String token) {
        return apiCodeAuth.getFeatureMovieList(code, tv_version, token);
    }

    /**
     * The argument replaces the base URL entirely, so passing videoAdsUrl or homeAdsUrl fetches
     * from exactly that address.
     */
    public Single<List<HomeAdsModel>> getAdsList(String url) {
        return apiCodeAuth.getHomeAdsList(url);
    }

    /**
     * Sends a bodiless PUT to the counter prefix plus the id; Gson parses the reply into generic
     * maps, lists or primitives, so the Object result has no typed fields.
     */
    public Single<Object> setAdsCounter(String videoId) {
        return apiCodeAuth.setAdsCount(adsCounterUrl + videoId);
    }


    public Single<Movie> getMovie(String id, String code, String tv_version, String token) {
        return service.getMovie(id, code, tv_version, token);
    }

    public Single<List<Series>> getSeriesList(String code, String tv_version, String token) {
        return service.getSeriesList(code, tv_version, token);
    }

    public Single<Series> getSeries(String seriesId, String code, String tv_version, String token) {
        return service.getSeries(seriesId, code, tv_version, token);
    }

    public Single<List<Category>> getSeriesCategoryList(String code, String tv_version, String token) {
        return service.getSeriesCategoryList(code, tv_version, token);
    }

    public Single<List<Series>> getCategorySeriesList(String seriesId, String code, String tv_version, String token) {
        return service.getCategorySeriesList(seriesId, code, tv_version, token);
    }

    public Single<List<Season>> getSeriesSeasonList(String seriesId, String code, String tv_version, String token) {
        return service.getSeriesSeasonList(seriesId, code, tv_version, token);
    }

    /**
     * Same season endpoint as getSeasonEpisodeList, but sent without credentials and decoded as
     * one Season instead of a list of episodes.
     */
    public Single<Season> getSeriesSeason(String seriesId, String seasonId) {
        return service.getSeriesSeason(seriesId, seasonId);
    }

    public Single<List<Episode>> getSeasonEpisodeList(String seriesId, String seasonId, String code, String tv_version, String token) {
        return service.getSeasonEpisodeList(seriesId, seasonId, code, tv_version, token);
    }

    /**
     * The title becomes a path segment, so Retrofit percent-encodes it; "a b/c" is sent as
     * a%20b%2Fc rather than adding a path level.
     */
    public Single<List<Series>> searchSeriesByTitle(String title, String code, String tv_version, String token) {
        return service.searchSeriesByTitle(title, code, tv_version, token);
    }

    /**
     * Retrofit reads annotations only on the interface, so the query names sent on the wire come
     * from ApiService.searchSeriesByDescription.
     */
    public Single<List<Series>> searchSeriesByDescription(String text, @Query("code") String code, @Query("time_not_in_use") String tv_version, @Query("token") String token) {
        return service.searchSeriesByDescription(text, code, tv_version, token);
    }

    /**
     * Tag searches send only the tag, with no code, version or token.
     */
    public Single<List<Series>> searchSeriesByTag(String tag) {
        return service.searchSeriesByTag(tag);
    }

    /**
     * Sends a PUT with no body; the id goes in the path and the credentials go in the query.
     */
    public Single<UpdateEpisodeResponse> updateEpisodeById(String episodeId, String code, String tv_version, String token) {
        return service.updateEpisodeById(episodeId, code, tv_version, token);
    }

    public Single<UpdateEpisodeResponse> updateMovieById(String movieId, String code, String tv_version, String token) {
        return service.updateMovieById(movieId, code, tv_version, token);
    }

    /**
     * Gson serializes the model to a JSON body before the POST and decodes the reply back into the
     * same type.
     */
    public Single<SavePassword> savePassword(SavePassword savePassword) {
        return service.savePassword(savePassword);
    }

    public Single<RegisterModel> saveRegisterInfo(RegisterModel registerModel) {
        return service.saveRegisterInfo(registerModel);
    }

    public Single<List<Movie>> searchMovieByTitle(String title, String code, String tv_version, String token) {
        return service.searchMovieByTitle(title, code, tv_version, token);
    }

    public Single<List<Movie>> searchMovieByDescription(String text, String code, String tv_version, String token) {
        return service.searchMovieByDescription(text, code, tv_version, token);
    }

    /**
     * The mac becomes a path segment on the ApiServiceAuth host.
     */
    public Single<AuthResponse> getAuthData(String mac) {
        return serviceAuth.getAuthData(mac);
    }

    public Single<List<Movie>> searchMovieByTag(String tag) {
        return service.searchMovieByTag(tag);
    }

    public Single<List<Tag>> getTagList(String code, String tv_version, String token) {
        return service.getTagList(code, tv_version, token);
    }

    public Single<List<Category>> getCategoryList() {
        return service.getCategoryList();
    }

    /**
     * videoUrl is sent as a query value, so Retrofit encodes it and characters such as & inside it
     * do not split into extra parameters.
     */
    public Single<List<Subtitle>> getSubtitleList(String videoUrl, String code, String tv_version, String token) {
        return service.getSubtitleList(videoUrl, code, tv_version, token);
    }

    public Single<AppUpdateModel> getAppUpdate() {
        return service.getAppUpdate();
    }

    /**
     * Primitive ints can't be null, so all four query parameters are always sent, zeros included.
     */
    public Single<List<Series>> getRecommendedSeries(int category1, int tag1, int tag2, int tag3) {
        return service.getRecommendedSeries(category1, tag1, tag2, tag3);
    }

    /**
     * Takes uid before code but forwards code first, matching ApiCodeAuth's (code, uuid,
     * tvVersion) order; swapping them here would send each value under the other's name.
     */
    public Single<CheckCodeResponse> checkCode(String uid, String code, String tvVersion) {
        return apiCodeAuth.checkCode(code, uid, tvVersion);
    }

    public Single<CheckCodeResponse> checkCode1(String uid, String code, String tvVersion) {
        return apiCodeAuth.checkCode1(code, uid, tvVersion);
    }

    /**
     * Version data comes from the ApiCodeAuth host, while getAppUpdate asks the ApiService host.
     */
    public Single<AppUpdateModel> getVersion() {
        return apiCodeAuth.getVersion();
    }

    public Single<List<Movie>> getRecommendedMovies(int category1, int tag1, int tag2, int tag3) {
        return service.getRecommendedMovies(category1, tag1, tag2, tag3);
    }

    /**
     * Reads the device model and SDK level at call time, so SDK_INT 30 goes out as "30". The email
     * argument travels under the query name movie, and Retrofit drops any null value, so a null
     * ipAddress omits ip_address.
     */
    public Single<CheckCodeResponse> checkToken(String token, String uuid, String email, String ipAddress) {
        String deviceType = android.os.Build.MODEL;
        String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
        return apiCodeAuth.checkToken(token, uuid, email, deviceType, androidVersion, ipAddress);
    }
}
