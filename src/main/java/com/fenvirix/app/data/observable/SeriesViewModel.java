/*
 * Connects series screens to AppRepository. It pairs remote Singles for series, seasons, episodes,
 * categories, tags, searches and subtitles, all subscribed on the io scheduler except
 * updateEpisodeView, with synchronous reads and writes of Series and Episode objects. Overloads
 * split by id type: getSeries with a String id returns a Single, while getSeries with an int
 * returns a Series directly. getSeasonEpisodeList accepts either string ids or an int id and
 * season number. Subtitle results are post-processed so each URL is built with the repository's
 * base URL.
 */
package com.fenvirix.app.data.observable;

import android.content.Context;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.model.Category;
import com.fenvirix.app.model.CheckCodeResponse;
import com.fenvirix.app.model.Episode;
import com.fenvirix.app.model.Season;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Subtitle;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.model.UpdateEpisodeResponse;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;

public class SeriesViewModel {
    private AppRepository repo;
    private final String TAG = "fenvirix";

    public SeriesViewModel(Context c) {
        repo = AppRepository.getInstance(c);
    }

    public SeriesViewModel(AppRepository repo) {
        this.repo = repo;
    }

    public Single<List<Series>> getSeriesList(String userToken, String code, String token) {
        return repo.getSeriesList(userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<Series> getSeries(String id,String userToken, String code, String token) {
        return repo.getSeries(id,userToken, code, token).subscribeOn(Schedulers.io());
    }

    /**
     * Returns synchronously on the calling thread, unlike the Single-based lookups.
     */
    public Episode getEpisode(int id){
        return repo.getEpisode(id);
    }

    public String getLanguage(){
        return repo.getLanguage();
    }

    public void updateEpisode(Episode episode){
        repo.updateEpisode(episode);
    } 

    public void insertEpisode(Episode episode){
        repo.insertEpisode(episode);
    }

    public void deleteEpisode(Episode episode){
        repo.deleteEpisode(episode);
    }

    public Single<List<Category>> getSeriesCategoryList(String userToken, String code, String token) {
        return repo.getSeriesCategoryList(userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> getCategorySeriesList(String categoryId ,String userToken, String code, String token) {
        return repo.getCategorySeriesList(categoryId,userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Season>> getSeriesSeasonList(String id ,String userToken ,String code, String token) {
        return repo.getSeriesSeasonList(id,userToken, code, token).subscribeOn(Schedulers.io());
    }

    /**
     * Takes no credentials, unlike getSeriesSeasonList; both ids are passed through as strings
     * unchanged.
     */
    public Single<Season> getSeriesSeason(String id, String seasonId){
        return repo.getSeriesSeason(id, seasonId).subscribeOn(Schedulers.io());
    }

    public Single<List<Episode>> getSeasonEpisodeList(String id, String seasonId ,String userToken ,String code, String token){
        return repo.getSeasonEpisodeList(id, seasonId,userToken, code, token).subscribeOn(Schedulers.io());
    }

    /**
     * Converts both ints with String.valueOf and calls the same repository method as the string
     * overload, so id 12 and season 3 become "12" and "3". The second value here is a season
     * number, while the other overload takes a season id.
     */
    public Single<List<Episode>> getSeasonEpisodeList(int id, int seasonNumber ,String userToken ,String code, String token){
        return repo.getSeasonEpisodeList(String.valueOf(id), String.valueOf(seasonNumber),userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> searchSeriesByTitle(String query ,String userToken, String code, String token) {
        return repo.searchSeriesByTitle(query,userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> searchSeriesByTag(String query) {
        return repo.searchSeriesByTag(query).subscribeOn(Schedulers.io());
    }

    public Single<List<Tag>> getTagList(String userToken ,String code, String token) {
        return repo.getTagList(userToken, code, token).subscribeOn(Schedulers.io());
    }
    public Single<List<Series>> searchSeriesByDescription(String query ,String userToken, String code, String token) {
        return repo.searchSeriesByDescription(query,userToken, code, token).subscribeOn(Schedulers.io());
    }

    public List<Series> getAllSeries() {
        return repo.getAllSeries();
    }
    public List<Series> getAllFavoriteSeries() {
        return repo.getAllFavoriteSeries();
    }

    /**
     * An int id selects this synchronous overload, which returns a Series directly instead of a
     * Single.
     */
    public Series getSeries(int id) {
        return repo.getSeries(id);
    }

    public void insert(Series series) {
        repo.insertSeries(series);
    }

    public void update(Series series) {
        repo.updateSeries(series);
    }

    public void favorite(Series series) {
        repo.favoriteSeries(series);
    }

    public void unfavorite(Series series) {
        repo.unfavoriteSeries(series);
    }
    /**
     * After the repository emits the list, each Subtitle's URL is replaced by calling setUrl with
     * repo.getBaseUrl() and the URL it currently holds. This changes the list's elements in place,
     * and the same list is emitted again. An empty list skips the loop and passes through
     * unchanged. The trailing subscribeOn moves the subscription, and so the start of the
     * repository request, onto the io scheduler.
     */
    public Single<List<Subtitle>> getSubtitleList(String url ,String userToken, String code, String token) {
        return repo.getSubtitleList(url,userToken, code, token)
                .flatMap(subtitles -> {
                    for (int i = 0; i < subtitles.size(); i++) {
                        Subtitle subtitle = subtitles.get(i);
                        subtitles.get(i).setUrl(repo.getBaseUrl(), subtitle.getUrl());
                    }
                    return Single.just(subtitles);
                })
                .subscribeOn(Schedulers.io());
    }

    public Single<List<Series>> getRecommendedSeries(int category, int tag1, int tag2, int tag3) {
        return repo.getRecommendedSeries(category, tag1, tag2, tag3).subscribeOn(Schedulers.io());
    }

    public List<Series> getSeriesViewed() {
        return repo.getSeriesViewed();
    }

    /**
     * Converts the int episode id with String.valueOf and adds no subscribeOn, so the subscriber
     * or the repository's Single decides where the request starts.
     */
    public Single<UpdateEpisodeResponse> updateEpisodeView(int episodeId,String userToken, String code, String token){
        return repo.updateEpisodeById(String.valueOf(episodeId),userToken,code,token);
    }
    public boolean isAutoIntro(){
        return repo.getAutoIntro();
    }

    /**
     * Uses the same lazy UUID rule as the other view models: it creates and stores a UUID only
     * when repo.getUUID returns null, then checks the id using the token from repo.getToken.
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

    public void update(Episode episode) {}
}
