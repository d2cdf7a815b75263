/*
 * Plays an HLS movie stream with an Arabic WebVTT subtitle track fetched from the app's API, and
 * remembers where the viewer stopped. onCreate reads the stream URL and movie id from the intent
 * and looks up the stored movie. onStart builds a fresh player each time, merges the stream with
 * the subtitle source, starts playback and seeks to the saved position. onStop writes the current
 * position back and releases the player. The subtitle button and the error listener both swap
 * between the merged source and the bare stream, and share isSubtitleWorking to know which one is
 * loaded. Remote media keys toggle play and skip ten seconds.
 */
package com.fenvirix.app.movie;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.model.Movie;

public class MoviePlayerActivity extends AppCompatActivity implements Player.Listener, PlayerControlView.VisibilityListener {
    private final String TAG = "fenvirix";
    private ExoPlayer player;
    private String subtitleUrl;
    private String movieUrl;
    private String movieId;
    private Uri movieUri, subtitleUri;
    /**
     * The stream without subtitles, kept so it can be reloaded on its own or merged again.
     */
    private MediaSource mediaSource;
    private MovieViewModel viewModel;
    private Movie localMovie;
    private PlayerView playerView;
    /**
     * True while the merged source with subtitles is loaded; displaySubtitle and the error
     * listener read it to pick the other source, then flip it.
     */
    private boolean isPaused, isSubtitleWorking = true;
    private ImageButton subtitleButton;
    /**
     * HTTP data source factory made in each onStart and shared by the stream, the subtitle sources
     * and displaySubtitle; it is null before the first onStart.
     */
    private DataSource.Factory factory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movie_player);
        playerView = findViewById(R.id.player_view);
        subtitleButton = findViewById(R.id.exo_display_subtitle);
        isPaused = false;
        // subtitleUrl is only logged; the subtitle that is loaded comes from subtitleUri below.
        subtitleUrl = getIntent().getExtras().getString("movie_subtitle");
        movieUrl = getIntent().getExtras().getString("movie_url");
        movieId = getIntent().getExtras().getString("movie_id");

        subtitleButton.setOnClickListener(view -> {
            displaySubtitle(isSubtitleWorking);
        });

        Log.i(TAG, "SubtitleUrl: " + subtitleUrl);
        movieUri = Uri.parse(movieUrl);
        // Built from the API base string and the id, e.g. id "42" gives
        // <api_link>movie/id/42/subtitle-vtt.
        subtitleUri = Uri.parse(getString(R.string.api_link) + "movie/id/" + movieId + "/subtitle-vtt");
        Log.i(TAG, subtitleUri.toString());

        viewModel = new MovieViewModel(this);
        // movie_id must parse as a decimal integer or Integer.valueOf throws; a missing row leaves
        // localMovie null, which turns off both the resume seek and the position save.
        localMovie = viewModel.getMovieFromDatabase(Integer.valueOf(movieId));
        if (localMovie == null) {
            Log.i(TAG, String.format("Movie %s not found", movieId));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        factory = new DefaultHttpDataSource.Factory();
        // Here factory is the field just set, because the local variable of that name is only
        // declared two lines down.
        mediaSource = new HlsMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(movieUri));
        DefaultTrackSelector.ParametersBuilder rparams = new DefaultTrackSelector.ParametersBuilder(this);
        // This local shadows the field factory for the rest of the method, so the subtitle factory
        // below reaches the HTTP factory through this.factory.
        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, factory);
        trackSelector.setParameters(rparams.build());
        // A new player on every start, because onStop releases it and sets the field to null.
        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        playerView.setPlayer(player);
        playerView.setControllerVisibilityListener(this);
        MediaItem.SubtitleConfiguration subtitle =
                new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType(
                                Assertions.checkNotNull(
                                        MimeTypes.TEXT_VTT, "subtitle_mime_type is required if subtitle_uri is set."))
                        .setLanguage("ar")
                        .build();

        // The subtitle sample's duration is passed as unknown.
        SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource
                .Factory(this.factory)
                .createMediaSource(subtitle, C.TIME_UNSET);

        // The subtitle starts merged in, so isSubtitleWorking is true at each start.
        MergingMediaSource mergingMediaSource = new MergingMediaSource(mediaSource, subtitleSource);
        isSubtitleWorking = true;
        player.addListener(new PlayerEventListener());
        loadPlayer(mergingMediaSource);
        // After setMediaSource, which would put a seek made before it back to the start.
        seekToDurationViewed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Swaps sources while keeping the playback position. If subtitles are shown (argument true) it
     * reloads the bare stream, otherwise a freshly merged stream plus subtitle. It then stores the
     * opposite of the argument; because the button passes isSubtitleWorking, each click undoes the
     * previous one.
     */
    private void displaySubtitle(boolean isWorkingShown) {
        MediaItem.SubtitleConfiguration subtitle =
                new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType(
                                Assertions.checkNotNull(
                                        MimeTypes.TEXT_VTT, "subtitle_mime_type is required if subtitle_uri is set."))
                        .setLanguage("ar")
                        .build();

        SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource
                .Factory(factory)
                .createMediaSource(subtitle, C.TIME_UNSET);

        // Read before the source changes, since loading a new source restarts playback from the
        // position given to it.
        long playbackPosition = player.getCurrentPosition();

        // Declaring the type as MergingMediaSource makes the else branch use the overload that
        // sets the source and then seeks.
        MergingMediaSource mergingMediaSource = createMergedSource(mediaSource, subtitleSource);

        if (isWorkingShown) {
            loadPlayer(mediaSource, playbackPosition);
        } else loadPlayer(mergingMediaSource, playbackPosition);

        if (playerView.getSubtitleView() != null)
            playerView.getSubtitleView().setViewType(SubtitleView.VIEW_TYPE_CANVAS);

        this.isSubtitleWorking = !isWorkingShown;
    }

    private MergingMediaSource createMergedSource(MediaSource firstSource, MediaSource secondSource) {
        return new MergingMediaSource(firstSource, secondSource);
    }

    /**
     * Used at start: no position is given, so playback begins at the default start, and
     * seekToDurationViewed moves it afterwards.
     */
    private void loadPlayer(MergingMediaSource source) {
        player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Hands the start position, in milliseconds, to setMediaSource itself.
     */
    private void loadPlayer(MediaSource source, long restoredPosition) {
        player.setMediaSource(source, restoredPosition);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Reaches the same position by a separate seek after prepare, instead of passing it to
     * setMediaSource.
     */
    private void loadPlayer(MergingMediaSource source, long restoredPosition) {
        player.setMediaSource(source);
        player.prepare();
        player.seekTo(restoredPosition);
        player.setPlayWhenReady(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The position is read here because the player is released and nulled below; e.g. stopping
        // 95 seconds in stores 95000 milliseconds as the viewed duration.
        if (localMovie != null && player != null) {
            localMovie.setDurationViewed(player.getCurrentPosition());
            viewModel.update(localMovie);
        } else {
            Log.i(TAG, "LocalMovie or player is null");
        }

        // Detach the view first so it does not hold the player that is released next.
        if (playerView != null)
            playerView.setPlayer(null);

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Keeps the controller up only once playback has ended, and hides it in every other state.
        if (state == com.google.android.exoplayer2.Player.STATE_ENDED) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
    }

    /**
     * Reloads the stream without subtitles at the current position when playback with them
     * fails; when the stream fails without them too, says so and stops there.
     */
    private class PlayerEventListener implements Player.Listener {
        @Override
        public void onPlayerError(PlaybackException error) {
            // The flag is cleared before reloading, so if the bare stream fails as well, the next
            // error reaches the toast branch instead of reloading again.
            if (isSubtitleWorking) {
                isSubtitleWorking = false;
                loadPlayer(mediaSource, player.getCurrentPosition());
            } else {
                Toast.makeText(MoviePlayerActivity.this, R.string.error_generic, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resumes from the stored millisecond position; with no stored movie it does nothing, and any
     * exception from the seek is logged and shown as a toast.
     */
    private void seekToDurationViewed() {
        if (localMovie != null) {
            try {
                player.seekTo(localMovie.getDurationViewed());
            } catch (Exception e) {
                Log.i(TAG, "Failed to seek to last viewed position");
                Log.i(TAG, String.valueOf(localMovie.getDurationViewed()));
                Toast.makeText(this, "Failed to seek to position", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Handles remote media keys on release; any other key goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "fenvirix onKeyUp: " + String.valueOf(keyCode));
        long position = player.getCurrentPosition();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // isPaused starts false, so the first press passes false and pauses, and the next
                // passes true and resumes; the flag is flipped after each use.
                player.setPlayWhenReady(isPaused);
                isPaused = !isPaused;
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // Positions are in milliseconds, so this jumps 10 seconds, e.g. from 60000 to
                // 70000.
                player.seekTo(position + 10000);
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                player.seekTo(position - 10000);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
    }
}
