/*
 * Gives movie screens one entry point to AppRepository. Local movie records (insert, delete,
 * favorite, viewed duration, ended flag) are read and written synchronously on the caller's
 * thread. Catalogue, category, search, tag, subtitle and recommendation requests come back as
 * Singles subscribed on the io scheduler. Most remote calls forward the caller's userToken, code
 * and token unchanged, but the parameter order differs between methods, so arguments must be
 * matched to each signature. checkToken builds or reuses a device UUID in the same way as
 * ChannelViewModel.
 */
package com.fenvirix.app.data.observable;

import android.content.Context;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.model.CheckCodeResponse;
import com.fenvirix.app.model.Feature;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.MovieCategory;
import com.fenvirix.app.model.Subtitle;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.model.UpdateEpisodeResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;

public class MovieViewModel {
    private AppRepository repo;
    private final String TAG = "fenvirix";

    public MovieViewModel(Context c) {
        repo = AppRepository.getInstance(c);
    }

    public MovieViewModel(AppRepository repo) {
        this.repo = repo;
    }

    public void insertMovie(Movie movie) {
        repo.insertMovie(movie);
    }

    public void deleteMovie(Movie movie) {
        repo.deleteMovie(movie);
    }

    public void favoriteMovie(Movie movie) {
        repo.favoriteMovie(movie);
    }

    public void unfavoriteMovie(Movie movie) {
        repo.unfavoriteMovie(movie);
    }

    /**
     * The duration stored comes from the Movie passed in; this method adds no value of its own.
     */
    public void setViewedDuration(Movie movie) {
        repo.setViewedDuration(movie);
    }

    /**
     * Returns the list synchronously on the calling thread, unlike the Single-based remote lookups
     * below.
     */
    public List<Movie> getAllMovies() {
        return repo.getAllMovies();
    }

    public List<Movie> getAllFavoriteMovies() {
        return repo.getAllFavoriteMovies();
    }

    public Movie getMovieFromDatabase(int id) {
        return repo.getMovieFromDatabase(id);
    }

    public List<Movie> getMoviesViewed() {
        return repo.getMoviesViewed();
    }

    public void update(Movie movie) {
        repo.updateMovie(movie);
    }

    /**
     * Takes no credentials from the caller and passes empty strings for all three, unlike
     * getMovieList.
     */
    public Single<List<Feature>> getFeatureMovieList() {
        return repo.getFeatureMovieList("", "", "").subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> getMovieList(String userToken, String code, String token) {
        return repo.getMovieList(userToken, code, token).subscribeOn(Schedulers.io());
    }
    public String getLanguage(){
        return repo.getLanguage();
    }
    /**
     * The order here is id, code, userToken, token, and getMovieFromApi receives the arguments in
     * that order; getCategoryMovieList instead takes userToken before code.
     */
    public Single<Movie> getMovie(String id , String code, String userToken , String token) {
        return repo.getMovieFromApi(id, code,userToken, token).subscribeOn(Schedulers.io());
    }

    /**
     * Takes code before userToken, matching the order repo.getMovieCategoryList receives.
     */
    public Single<List<MovieCategory>> getCategoryList(String code,String userToken, String token) {
        return repo.getMovieCategoryList(code,userToken, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> getCategoryMovieList(String categoryId ,String userToken ,String code, String token) {
        return repo.getCategoryMovieList(categoryId,userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> searchMovieByTitle(String query ,String userToken,String code, String token) {
        return repo.searchMovieByTitle(query,userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> searchMovieByTag(String query) {
        return repo.searchMovieByTag(query).subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> searchMovieByDescription(String query,String userToken ,String code, String token) {
        return repo.searchMovieByDescription(query,userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Tag>> getTagList(String userToken ,String code, String token) {
        return repo.getTagList(userToken, code, token).subscribeOn(Schedulers.io());
    }

    /**
     * Subtitle URLs are returned exactly as the repository emits them;
     * SeriesViewModel.getSubtitleList instead rewrites each URL against the base URL.
     */
    public Single<List<Subtitle>> getSubtitleList(String videoUrl,String userToken ,String code, String token) {
        return repo.getSubtitleList(videoUrl , userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Movie>> getRecommendedMovies(int category, int tag1, int tag2, int tag3) {
        return repo.getRecommendedMovies(category, tag1, tag2, tag3).subscribeOn(Schedulers.io());
    }

    public void setTheMovieEnded(Movie movie) {
        repo.setTheMovieEnded(movie);
    }
    public boolean isAutoIntro(){
        return repo.getAutoIntro();
    }
    /**
     * No subscribeOn is added, so the subscriber or the repository's own Single decides which
     * thread starts the request.
     */
    public Single<UpdateEpisodeResponse> updateMovieView(String videoId, String code, String userToken, String token){
        return repo.updateMovieById(videoId,code,userToken,token);
    }
    /**
     * Follows the same lazy UUID rule as ChannelViewModel.checkToken: when no UUID is stored, the
     * first call creates one and stores it with setUUID. The parameter named channelId is passed
     * on as the id to check, and the token comes from repo.getToken.
     */
    public Single<CheckCodeResponse> checkToken(String channelId) {
        String uuid;
        if (repo.getUUID() != null){
            uuid = repo.getUUID();
        }else {
            uuid = UUID.randomUUID().toString();
            repo.setUUID(uuid);
        }
        return repo.checkToken(repo.getToken(), uuid, channelId).subscribeOn(Schedulers.io());
    }

    public void setToken(String token){
        repo.setToken(token);
    }
    public void removeCode() {
        repo.removeActiveCode();
    }
}
