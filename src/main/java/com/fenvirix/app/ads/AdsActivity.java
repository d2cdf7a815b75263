/*
 * Fetches an ad list and plays the first ad's file in an ExoPlayer view, then closes with a
 * result. onCreate calls getAds, which on the main thread either finishes with RESULT_OK (empty
 * list or failed fetch) or stores the first ad's id and starts the player. The player listener
 * shows the spinner while buffering, reports one view to the repository on the first ready state,
 * and finishes with RESULT_OK when playback ends or fails. A back press finishes with
 * RESULT_CANCELED, and onDestroy disposes the fetch and releases the player.
 */
package com.fenvirix.app.ads;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AdsActivity extends FragmentActivity {
    private final String TAG = AdsActivity.class.getName();
    private AppRepository repo;

    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    private Disposable adsDisposable;
    /**
     * Makes only the first STATE_READY report the view; a later READY after re-buffering leaves
     * the counter alone.
     */
    private boolean isFirstReadyState = true;

    private ProgressBar progressBar;
    /**
     * Set in getAds before initExoplayer, so the READY branch always has the id of the ad being
     * played.
     */
    private String adsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_player);

        repo = AppRepository.getInstance(this);
        playerView = findViewById(R.id.player_view);
        progressBar = findViewById(R.id.progress_bar);

        getAds();
    }

    public void getAds() {
        adsDisposable = repo.getHomeAdsList("https://ads.example/api/ads?type=2")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adsList -> {
                    if (adsList.isEmpty()) {
                        setResultOk();
                    } else {
                        // Only the first ad in the list is used; any others are ignored.
                        adsId = adsList.get(0).getId();
                        initExoplayer(adsList.get(0).getFile());
                    }
                }, error -> {
                    setResultOk();
                });
    }

    private void initExoplayer(String url) {
        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);

        // Load the media item
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        exoPlayer.setMediaItem(mediaItem);

        // Prepare and play
        exoPlayer.prepare();
        exoPlayer.play();

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        Log.d(TAG, "Player is idle.");
                        progressBar.setVisibility(View.GONE);
                        break;
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        Log.d(TAG, "Ready to play!");
                        progressBar.setVisibility(View.GONE);
                        if (isFirstReadyState) {
                            // The response is discarded and a failure is only logged, so counting
                            // never affects playback or the result.
                            repo.setAdsCounter(adsId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(response -> {}, throwable -> Log.e(TAG, String.valueOf(throwable.getMessage())));
                            isFirstReadyState = false;
                        }
                        break;
                    case Player.STATE_ENDED:
                        // The ad played to its end, so the activity finishes with RESULT_OK.
                        setResultOk();
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A playback error is handled like the end of the ad, giving RESULT_OK.
                setResultOk();
            }
        });
    }

    /**
     * Called from both onBackPressed and onDestroy; resetting the field to null makes the second
     * call do nothing.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        releasePlayer();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void setResultOk(){
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adsDisposable != null && !adsDisposable.isDisposed()) {
            adsDisposable.dispose();
        }
        // The OK path (the ad's end, a playback error) finishes with the player still held.
        releasePlayer();
    }
}
