/*
 * Wraps the shared AppRepository for channel and radio screens. Most calls are returned as Singles
 * subscribed on the RxJava io scheduler, so the repository work starts off the caller's thread.
 * Favorites and the token pass straight through to the repository. checkToken reads the stored
 * token, so the value from setToken is what it sends, and it creates a device UUID the first time
 * none is stored.
 */
package com.fenvirix.app.data.observable;

import android.content.Context;
import android.util.Log;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.model.CheckCodeResponse;
import com.fenvirix.app.model.Radio;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChannelViewModel {
    private AppRepository repo;
    private final String TAG = "fenvirix";

    /**
     * Obtains the repository through AppRepository.getInstance; the other constructor takes a
     * repository directly, and both leave repo set.
     */
    public ChannelViewModel(Context c) {
        repo = AppRepository.getInstance(c);
    }

    public ChannelViewModel(AppRepository repo) {
        this.repo = repo;
    }

    public Single<List<String>> getCategoryList(String userToken, String code, String token) {
        return repo.getChannelCategoryList(userToken, code, token).subscribeOn(Schedulers.io());
    }
    public Single<ArrayList<Channel>> getRadioList(String userToken, String code, String token) {
        return repo.getRadioCategoryList(userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<Radio> getRadioParticularList(String categoryId ,String userToken, String code, String token) {
        return repo.getRadioParticularCategoryList(categoryId,userToken, code, token).subscribeOn(Schedulers.io());
    }

    public Single<Channel> getChannel(String id) {
        return repo.getChannel(id).subscribeOn(Schedulers.io());
    }

    public Single<ArrayList<Channel>> getChannelList() {
        return repo.getChannelList().subscribeOn(Schedulers.io());
    }

    public Single<ArrayList<Channel>> searchChannelList(String query) {
        return repo.searchChannel(query).subscribeOn(Schedulers.io());
    }

    /**
     * Reuses the repository's UUID when it has one; otherwise it generates a random one and hands
     * it to repo.setUUID, so a later getUUID can return the same value. The token sent is whatever
     * repo.getToken returns at call time, not a parameter.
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

    public Single<ArrayList<Channel>> getCategoryChannels(String categoryId ,String userToken, String code, String token) {
        return repo.getCategoryChannels(categoryId,userToken, code, token).subscribeOn(Schedulers.io());
    }

    /**
     * repo.getChannelFavoriteList runs at once on the calling thread, when this method is called
     * rather than on subscription, and no scheduler is applied.
     */
    public Single<ArrayList<Channel>> getChannelFavoriteList(){
        return Single.just(repo.getChannelFavoriteList());
    }

    /**
     * Any exception from the insert is logged under TAG and swallowed, so the caller gets no
     * signal that the favorite was not stored.
     */
    public void insertChannelFavorite(Channel channel){
        try {
            repo.insertChannelFavorite(channel);
        }catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    public void unfavoriteChannel(Channel channel){
        repo.unfavoriteChannel(channel);
    }

    public void setToken(String token){
        repo.setToken(token);
    }

    public void removeCode() {
        repo.removeActiveCode();
    }
}
