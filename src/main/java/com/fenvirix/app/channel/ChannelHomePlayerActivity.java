/*
 * Plays one channel, taken from the launching intent, in a full-screen ExoPlayer view with a logo
 * and a briefly shown info bar. onCreate reads the channel and starts it through
 * handleChannelClick, which releases any player and calls playChannel to build a new one with an
 * HLS or progressive source chosen from the URI. The lifecycle methods create and release the
 * player in onStart and onStop above API 23, and in onResume and onPause at 23 and below.
 * initializePlayer restarts the saved channel when no player exists. Reconnects, falls behind the
 * live window and playback errors also restart the channel, and retryCount limits repeat restarts
 * until the player is ready again.
 */
package com.fenvirix.app.channel;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.fenvirix.app.R;
import com.fenvirix.app.ShowTvApp;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.util.NetworkStateReceiver;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class ChannelHomePlayerActivity extends AppCompatActivity {

    /**
     * Process-wide cookie store that onCreate installs as the default CookieHandler, so HTTP
     * connections opened through the platform URL stack share its cookies.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Built once in onCreate with default values and applied to each new track selector in
     * initializePlayer, so selection settings outlive player releases.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private EventLogger eventLogger;
    private PlayerView playerView = null;
    private ImageView logoimageView;
    private ImageView ivChannel;
    private TextView tvChannelName, tvChannelNumber;
    private View channelInfo;
    /**
     * The channel from the intent and the source for every restart (reconnect, error, return from
     * background), for the logo and for the info bar.
     */
    private Channel currentChannel;
    View include;
    /**
     * Restarts taken for ordinary playback errors since the player was last ready; the error
     * provider allows one, and onPlaybackStateChanged resets it to 0.
     */
    int retryCount = 0;
    /**
     * Set by the network receiver on disconnect and cleared after the reconnect restart, so a
     * connect event with no earlier disconnect does nothing.
     */
    private boolean isDisconnected;
    NetworkStateReceiver networkStateReceiver;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Calls the framework back handling only when shouldGoBack is true.
     */
    public void onBackPressed(boolean shouldGoBack) {
        // Passing false turns the call into a no-op, which onKeyUp uses to swallow the D-pad
        // center key.
        if (shouldGoBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_home);

        playerView = findViewById(R.id.player_view);
        this.logoimageView = findViewById(R.id.radioImageView);
        ivChannel = findViewById(R.id.channel_logo);
        tvChannelName = findViewById(R.id.channel_name);
        tvChannelNumber = findViewById(R.id.channel_number);

        TextView tvChannelDetails = findViewById(R.id.text_details);
        // The details text and the channel list holder in this layout are hidden, leaving only
        // playback and the info bar.
        tvChannelDetails.setVisibility(View.GONE);
        channelInfo = findViewById(R.id.channel_info);

        include = findViewById(R.id.include);

        ConstraintLayout constraintLayout = findViewById(R.id.cl_channels_holder);
        constraintLayout.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        // The category_id extra holds the header title; the exact value Radio shows the large logo
        // image and any other value hides it.
        String headerTitle = bundle.getString("category_id");

        if (headerTitle != null) {
            TextView textView = findViewById(R.id.text_category_header);
            textView.setText(headerTitle);

            if (headerTitle.equals("Radio")) {
                logoimageView.setVisibility(View.VISIBLE);
            } else {
                logoimageView.setVisibility(View.GONE);
            }
        }

        // Both extras are needed or the activity finishes. The channel is stored before
        // handleChannelClick because playChannel reads currentChannel to load the logo.
        if (getIntent().hasExtra("Channel") && getIntent().hasExtra("position")) {
            currentChannel = (Channel) getIntent().getSerializableExtra("Channel");
            handleChannelClick((Channel) getIntent().getSerializableExtra("Channel"), getIntent().getIntExtra("position", 0));
        } else {
            finish();
        }

        CookieHandler currentHandler = CookieHandler.getDefault();
        // Set only when another handler is the default, so repeated creates leave the shared
        // static manager in place.
        if (currentHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        playerView.setErrorMessageProvider(new ErrorMessageProvider<PlaybackException>() {
            @NonNull
            @Override
            public Pair<Integer, String> getErrorMessage(@NonNull PlaybackException throwable) {
                String errorMessage = ChannelHomePlayerActivity.this.getString(R.string.error_generic);
                if (!throwable.getMessage().isEmpty()) {
                    errorMessage = throwable.getMessage();
                }
                return Pair.create(0, errorMessage);
            }
        });
        // This provider replaces the one set just above, so it is the one the view calls; it can
        // also restart playback while building the message.
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());

        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder( /* context= */this).build();

        networkStateReceiver = new NetworkStateReceiver(this, new NetworkStateReceiver.ConnectionListener() {
            @Override
            public void onConnect() {
                // A stopped screen has no player; onStart plays the channel again.
                if (currentChannel != null && isDisconnected && player != null) {
                    releasePlayer();
                    playChannel(Uri.parse(currentChannel.getUrl()));
                    isDisconnected = false;
                }
            }

            @Override
            public void onDisconnect() {
                isDisconnected = true;
            }
        });
    }

    /**
     * Always starts over: the old player is released first so only one player is bound to the
     * view.
     */
    public void handleChannelClick(Channel channel, int currentPosition) {

        Uri playChannelUri = Uri.parse(channel.getUrl());
        releasePlayer();
        playChannel(playChannelUri);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Above API 23 the player lives from onStart to onStop, so it keeps playing in a visible
        // but paused window; at 23 and below it lives from onResume to onPause.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // At 23 and below the player is rebuilt on each resume; above 23 only when none exists,
        // since onStart normally made one.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    public void showChannelDetails(Channel channel) {

        if (channel.getLogoLink() != null && !channel.getLogoLink().isEmpty())
            Glide.with(this).load(channel.getLogoLink()).into(ivChannel);
        else {
            ivChannel.setImageResource(R.drawable.app_icon);
        }
        tvChannelName.setText(channel.getName());
        // Shows position + 1, so the zero-based position 0 appears as channel 1.
        tvChannelNumber.setText(String.valueOf(this.getIntent().getIntExtra("position", 0) + 1));

        channelInfo.setVisibility(View.VISIBLE);
        // Hides the bar 3000 ms later; each key press posts another hide, so an earlier timer may
        // hide a bar that a later press showed again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                channelInfo.setVisibility(View.GONE);
            }
        }, 3000);
    }

    /**
     * A null player is what initializePlayer, onResume and the reconnect listener test before
     * rebuilding; the selector and logger are dropped with it.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlayerError(PlaybackException error) {
            // Only the behind-live-window code is recovered here, on the same player; other errors
            // are left to the view's error provider.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // Re-initialize player at the live edge.
                player.seekToDefaultPosition();
                player.prepare();
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // A channel that plays again gets its restart back.
            if (playbackState == Player.STATE_READY) {
                retryCount = 0;
            }
        }


        @Override
        public void onTracksChanged(Tracks tracksInfo) {
            // isTypeSupportedOrEmpty is true when no tracks of that type exist, so an audio-only
            // stream shows no video warning.
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_VIDEO)) {
                showToast(R.string.error_unsupported_video);
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_AUDIO)) {
                showToast(R.string.error_unsupported_audio);
            }
        }
    }

    private void playChannel(Uri playChannelUri) {

        // Each call builds a new player and overwrites the field, so callers release the old one
        // first, as handleChannelClick, onConnect and the error provider do.
        player = new ExoPlayer.Builder(/* context= */ this)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(/* context= */ this).setLiveTargetOffsetMs(5000))
                .build();

        Log.d("Kestrel", "playChannel: " + playChannelUri.toString());

        playerView.setPlayer(player);

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // The user agent from resources is sent on every HTTP request of both source types below.
        dataSourceFactory.setUserAgent(getString(R.string.app_agent));

        MediaItem.Builder builder = new MediaItem.Builder().setUri(playChannelUri).setLiveConfiguration(
                new MediaItem.LiveConfiguration.Builder().build());
        BaseMediaSource mediaSource;

        // inferContentType looks at the URI, for example a path ending in .m3u8 counts as HLS;
        // every other type, DASH included, goes to the progressive source.
        if (Util.inferContentType(playChannelUri, /* overrideExtension= */ null) == C.TYPE_HLS) {
            mediaSource =
                    new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .createMediaSource(builder.build());
        } else {
            mediaSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                            .createMediaSource(builder.build());
        }

        player.addListener(new PlayerEventListener());
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
        // Loads the current channel's logo into the large image, which onCreate shows only for the
        // Radio category.
        Glide.with(this).load(currentChannel.getLogoLink()).into(logoimageView);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {


        // BACK leaves the screen, the D-pad center key is swallowed, play/pause and Enter toggle
        // playback, and any other key shows the info bar; the last two cases also pass the event
        // to the superclass.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                onBackPressed(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                onBackPressed(false);
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_ENTER:
                // isPlaying is false while buffering as well as paused, so a key press during
                // buffering calls play.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                break;
            default:
                showChannelDetails(currentChannel);
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * When a channel is known, playChannel makes the player and the block below is skipped; the
     * block runs only without a channel, giving an empty player with the saved track parameters
     * and an event logger.
     */
    private void initializePlayer() {
        // Back from the background, the channel is started again.
        if (player == null && currentChannel != null) {
            playChannel(Uri.parse(currentChannel.getUrl()));
        }
        if (player == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            ((ShowTvApp) this.getApplication()).buildRenderersFactory();
            trackSelector = new DefaultTrackSelector(/* context= */ this, trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);

            player = new ExoPlayer.Builder(/* context= */ this)
                    .setMediaSourceFactory(
                            new DefaultMediaSourceFactory(/* context= */ this).setLiveTargetOffsetMs(5000))
                    .build();
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(true);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);
            playerView.setPlayer(player);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The view calls this for the text of an error; besides choosing the message it may release
     * and rebuild the player, so the text can refer to a player already replaced.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {
        @SuppressLint("StringFormatInvalid")
        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            String errorString = e.getMessage();
            Throwable cause = e.getCause();

            if (retryCount < 0) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
                retryCount++;
            } else {
                // Live-window errors, and other errors once until the channel plays again, restart
                // the current channel from its URL with a fresh player. Decoder failures are not
                // retried because a new player would hit the same codec limit.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    releasePlayer();
                    playChannel(Uri.parse(currentChannel.getUrl()));
                } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // codecInfo is null when no decoder was found or the decoder query failed;
                    // otherwise a named decoder existed but failed to start, and its name goes
                    // into the message.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo.name);
                    }
                } else if (retryCount++ < 1) {
                    releasePlayer();
                    playChannel(Uri.parse(currentChannel.getUrl()));

                }
            }
            // The integer in the pair is the error code the view receives, and 0 is passed in
            // every case.
            return Pair.create(0, errorString);
        }
    }
}
