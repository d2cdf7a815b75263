/*
 * Plays radio streams with ExoPlayer on a TV-style screen that switches between a browse mode,
 * where the list fragment shows the channels, and a full-screen mode entered by clicking the
 * playing channel again. Clicks from the fragment, remote keys and activity results all end in
 * releasePlayer followed by playChannel, which builds a fresh player for the chosen URL. The
 * lifecycle callbacks and the network receiver use the same pair to stop and restart the current
 * station. Shared fields such as currentChannel, currentChannelPosition, isListShown and the typed
 * channel number tie these paths together. A two-minute polling subscription started in onCreate
 * checks the session and sends the user to LoginActivity when the server reports it invalid.
 */
package com.fenvirix.app.channel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.LoginActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.ShowTvApp;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.ChannelViewModel;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.util.NetworkStateReceiver;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.HttpException;

/**
 * An activity that plays radio channels using {@link ExoPlayer}.
 */
public class ChannelRadioActivity extends AppCompatActivity implements RadioClickListener {



    /**
     * Extra key under which a returned result carries the chosen list position; onActivityResult
     * reads it and falls back to 0 when it is absent.
     */
    public static final String CHANNEL_POSITION = "ChannelPosition";

    /**
     * Request code that onActivityResult must match, together with RESULT_OK, before it switches
     * channel.
     */
    public static final int REQUEST_CODE = 231;
    private ImageView background;
    /**
     * True in browse mode, while the list holder and details are visible. False in full-screen
     * mode, which starts after a second click on the playing channel. Most key handling branches
     * on this flag.
     */
    private boolean isListShown = true;
    private TextView details;
    private ConstraintLayout clChannelsHolder;

    /**
     * Restart budget used by PlayerErrorMessageProvider: a generic error retry increments it, and
     * reaching STATE_READY resets it to 0.
     */
    int retryCount = 0;
    ChannelRadioListFragment frag;
    private FragmentManager manager;
    private PlayerView playerView = null;

    private ImageView logoimageView;

    /**
     * Index of the selected channel. In browse mode it follows key presses and paging within the
     * fragment's item count. In full-screen mode it indexes channelList and wraps at both ends.
     */
    private int currentChannelPosition;
    private TextView tvChannelNumberToSelect;
    private TextView tvChannelNumber;
    /**
     * Digits typed on the remote in full-screen mode. It only counts while isNumberModeOn is true,
     * and every commit or cancel resets it to an empty string.
     */
    private String number;
    private boolean isNumberModeOn = false;

    /**
     * Channel whose URL the lifecycle, network, error and activity-result paths replay; it stays
     * null until a channel is clicked or chosen.
     */
    private Channel currentChannel;

    /**
     * Compared by reference in handleRadioClick to tell a first click from a repeat click.
     * Key-driven channel changes also set it, so the next click on that channel counts as a
     * repeat.
     */
    private Channel lastChannel;
    /**
     * Snapshot of the fragment's list, taken on entering full-screen mode; full-screen up/down and
     * typed numbers index into it.
     */
    private List<Channel> channelList;

    private TextView header;


    /**
     * Category names with the all and favorites entries first; currentPosition indexes it and
     * left/right keys keep it within bounds.
     */
    private List<String> categoryList;
    private int currentPosition;
    private ImageView ivChannel;
    private TextView tvChannelName;

    /**
     * Set by onDisconnect and cleared only after onConnect has restarted the stream.
     */
    private boolean isDisconnected;
    private ChannelViewModel viewModel;
    NetworkStateReceiver networkStateReceiver;
    private Disposable disposable;
    private int clickCounter;
    private View channelInfo;

    View include;
    private AppRepository repo;

    private final String TAG = "fenvirix";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_radio);
        background = findViewById(R.id.background);
        playerView = findViewById(R.id.player_view);

        logoimageView = findViewById(R.id.radioImageView);

        ivChannel = findViewById(R.id.channel_logo);
        tvChannelNumberToSelect = findViewById(R.id.tv_channel_number);
        tvChannelName = findViewById(R.id.channel_name);
        tvChannelNumber = findViewById(R.id.channel_number);
        details = findViewById(R.id.text_details);
        clChannelsHolder = findViewById(R.id.cl_channels_holder);

        channelInfo = findViewById(R.id.channel_info);
        if (channelInfo != null) {
            channelInfo.setVisibility(View.GONE);
        }


        include = findViewById(R.id.include);
        ConstraintLayout channelsHolderLayout = findViewById(R.id.cl_channels_holder);


        repo = AppRepository.getInstance(this);
        manager = getSupportFragmentManager();
        viewModel = new ChannelViewModel(this);
        header = findViewById(R.id.text_category_header);

        header.setText(getResources().getString(R.string.radio));

        // Makes sure the repository holds a device UUID; a new one is generated only when none is
        // stored.
        if (repo.getUUID() != null) {
            String uuid = repo.getUUID();
        } else {
            repo.setUUID(UUID.randomUUID().toString());
        }


        // Requests the radio list with the activation code, the current date and the token, and
        // delivers the result or the error on the main thread.
        disposable = viewModel.getRadioList(
                        SplashActivity.codeActive(this),
                        SplashActivity.usCurrentDate(),
                        repo.getToken()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setFeaturesList, this::handleCategoryError);



        // Every two minutes, first after two minutes, asks the server whether the session is still
        // valid, keyed by the current channel's name. Each tick maps to a Single, which the outer
        // subscriber then subscribes to. A 404 is logged, and every error reaches the inner error
        // handler rather than the interval, so one failed check does not stop later ticks.
        disposable = Observable.interval(2, TimeUnit.MINUTES, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(tick -> viewModel.checkToken(currentChannel.getName())
                        .observeOn(Schedulers.io())
                        .onErrorResumeNext(throwable -> {
                            // Handle 404 Error
                            if (throwable instanceof HttpException) {
                                HttpException httpException = (HttpException) throwable;
                                if (httpException.code() == 404) {
                                    // Log the 404 error
                                    Log.d(TAG, "HTTP 404 error occurred: " + httpException.message());
                                }
                            }
                            // Re-throw the error to propagate it further
                            return Single.error(throwable);
                        }))
                .subscribe(response -> {
                    response.subscribe(checkCodeResponse -> {
                        // A false status clears the stored code and starts LoginActivity in a new
                        // task that replaces the existing one, so back cannot return to this
                        // screen.
                        if (!checkCodeResponse.isStatus()) {
                            viewModel.removeCode();
                            Intent intent = new Intent(this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }, throwable -> {
                        // Handle any errors
                        Log.e(TAG, "Error occurred: " + throwable.getMessage());
                    });
                }, throwable -> {
                    // Handle any errors
                    Log.e(TAG, "Error occurred: " + throwable.getMessage());
                });

        if(getIntent().hasExtra("Channel") && getIntent().hasExtra("position")){
            Channel currentChannel = (Channel) getIntent().getSerializableExtra("Channel");
        }

        // Creating the fragment here gives frag a value before any key, click or result handler
        // reads it.
        showFragment();

        // Installs a process-wide cookie manager that accepts cookies only from the server that
        // set them. HttpURLConnection-based stream requests then keep their cookies.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // PlayerView keeps one provider, so the PlayerErrorMessageProvider set just below is the
        // one in effect, and its handler also restarts playback.
        playerView.setErrorMessageProvider(new ErrorMessageProvider<PlaybackException>() {
            @Override
            public Pair<Integer, String> getErrorMessage(PlaybackException throwable) {
                String errorString = getString(R.string.error_generic);
                errorString = !throwable.getMessage().isEmpty() ? throwable.getMessage() : errorString;
                return Pair.create(0, errorString);
            }
        });
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());

        // Default track-selector parameters, applied to each new selector that initializePlayer
        // creates.
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder( /* context= */ this)
                .build();


        // Connectivity changes arrive here. A drop only marks the flag; the restart happens on
        // reconnection.
        networkStateReceiver = new NetworkStateReceiver(this, new NetworkStateReceiver.ConnectionListener() {
            @Override
            public void onConnect() {
                // Internet regained
                if (currentChannel != null) {
                    // A stopped screen has no player; onStart plays the station again.
                    if (isDisconnected && player != null) {
                        releasePlayer();
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        isDisconnected = false;
                    }
                }
            }

            @Override
            public void onDisconnect() {
                // Internet lost
                isDisconnected = true;
            }
        });

    }

    /**
     * On API levels above 23 the player lives from onStart to onStop, so it keeps playing while
     * the activity is visible but not focused.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    /**
     * On API 23 and below the player is created here and released in onPause. On newer levels this
     * runs only when no player exists at this point.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    /**
     * Mirror of onResume for API 23 and below: it pauses the view and releases the player so
     * nothing plays once the activity loses focus.
     */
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

    /**
     * Mirror of onStart for newer API levels: the player is released once the activity is no
     * longer visible.
     */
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

    /**
     * Shared by the BACK and DPAD_CENTER key paths. With shouldGoBack true in browse mode, the
     * activity's default back handling runs. In every other case full-screen mode ends: the list
     * and details reappear and the list scrolls to the current channel.
     */
    public void onBackPressed(boolean shouldGoBack) {

        if (isListShown && shouldGoBack) {
            super.onBackPressed();
        } else {
            isListShown = true;
            clChannelsHolder.setVisibility(View.VISIBLE);
            details.setVisibility(View.VISIBLE);

            frag.smoothScrollTo(currentChannelPosition);

        }

    }

    /**
     * Returns the quoted value of the first tvg-logo attribute in an M3U entry; for example,
     * `#EXTINF:-1 tvg-logo="logo.png",Name` yields logo.png. It returns an empty string when the
     * attribute is absent, and also when matching throws, such as for a null entry.
     */
    public static String getTVGLogoUrl(String m3u8Entry) {

        try {
            Pattern pattern = Pattern.compile("tvg-logo=\"([^\"]*)\"");
            Matcher matcher = pattern.matcher(m3u8Entry);
            String url = "";
            if (matcher.find()) {
                url = matcher.group(1);
                System.out.println("!--!tvg-logo: " + url);
                return url;
            } else {
                System.out.println("!--!tvg-logo not found.");
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return "";
    }

    /**
     * Whatever channel is passed, this only hides the channel info view, which onCreate also hides
     * at start.
     */
    public void showChannelDetails(Channel currentChannel) {

        channelInfo.setVisibility(View.GONE);

    }

    // Static final to initialize the static member for CookieManager

    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        // Built once when the class loads. onCreate installs it as the default only when a
        // different handler is set, so every instance of this activity shares one cookie store.
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private static final boolean USE_TEXTURE_VIEW = false;


    private static final boolean ENABLE_SUBTITLES = true;


    /**
     * Current player. It is null between releasePlayer and the next playChannel or
     * initializePlayer, and several callers check for that before using it.
     */
    private ExoPlayer player;

    private DefaultTrackSelector trackSelector;

    private DefaultTrackSelector.Parameters trackSelectorParameters;

    private TrackGroupArray lastSeenTrackGroupArray;

    private EventLogger eventLogger;

    /**
     * Shows the first channel's title in the header and plays its URL; the list must hold at least
     * one element.
     */
    private void setParticularList(List<Channel> features) {
        header.setText(features.get(0).getTitle());

        playChannel(Uri.parse(features.get(0).getUrl()));
    }

    /**
     * Puts the all and favorites entries at indexes 0 and 1, followed by the given categories in
     * order; for example, [News, Music] becomes [all, favorites, News, Music].
     */
    private void setCategoryList(List<String> categories) {

        List<String> temp = new ArrayList<>();
        temp.add(getString(R.string.channel_category_all));
        temp.add(getString(R.string.channel_category_favorites));
        temp.addAll(categories);

        categoryList = temp;
    }

    private void reloadCategory() {
    }


    private void setFeaturesList(List<Channel> features) {
    }

    /**
     * Logs the error and shows a short failure toast; String.valueOf lets a null message be
     * logged.
     */
    private void handleCategoryError(Throwable throwable) {
        Log.e(TAG, "Category List error");
        Log.e(TAG, String.valueOf(throwable.getMessage()));
        Toast.makeText(this, R.string.message_category_failure, Toast.LENGTH_SHORT).show();
    }

    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Besides choosing the text PlayerView shows for an error, this provider restarts playback for
     * recoverable errors, so it works both as a formatter and as an error handler.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            // Starts from the exception's own message; only the decoder branch replaces it with a
            // localized string.
            String errorString = e.getMessage();
            Throwable cause = e.getCause();

            if (retryCount < 0) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
                retryCount++;
            } else {
                // A stream that fell behind its live window, and once until the station plays
                // again any error that is not a decoder failure, is retried by building a fresh
                // player for the same channel. Decoder failures only change the text shown.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    releasePlayer();
                    playChannel(Uri.parse(currentChannel.getUrl()));
                } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {

                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;

                    // Without codec info no decoder could be selected, and the text then tells a
                    // failed decoder query, a missing secure decoder and a missing decoder for the
                    // MIME type apart. With codec info, the named decoder failed to start.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                    }


                } else if (retryCount++ < 1) {
                    releasePlayer();
                    playChannel(Uri.parse(currentChannel.getUrl()));
                }

            }
            return Pair.create(0, errorString);
        }
    }

    /**
     * Attached to every player that playChannel or initializePlayer builds.
     */
    private class PlayerEventListener implements Player.Listener {


        @Override
        public void onPlayerError(PlaybackException error) {
            // For a live stream that fell behind, seeking to the default position moves playback
            // to the live edge, and prepare restarts loading after the error.
            // PlayerErrorMessageProvider reacts to the same error code by rebuilding the player.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // Reinitialize player at the live edge
                player.seekToDefaultPosition();
                player.prepare();
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // A station that plays again gets its restart back.
            if (playbackState == Player.STATE_READY) {
                retryCount = 0;
            }
        }

        @Override
        public void onTracksChanged(Tracks tracksInfo) {
            // isTypeSupportedOrEmpty is false only when tracks of that type exist and none can be
            // played, so an audio-only stream raises no video toast.
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_VIDEO)) {
                showToast(R.string.error_unsupported_video);
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_AUDIO)) {
                showToast(R.string.error_unsupported_audio);
            }

        }
    }


    @Override
    public void handleRadioClick(Channel feature, int position) {

        try {
            String LOGO_URL = "";
            LOGO_URL = getTVGLogoUrl(feature.getM3u8());
            if (LOGO_URL != null && !LOGO_URL.trim().isEmpty()) {
                Glide.with(this).load(LOGO_URL)
                        .placeholder(ContextCompat.getDrawable(this, R.drawable.icon_trans))
                        .error(R.drawable.icon_trans).placeholder(R.drawable.icon_trans).into(background);
            } else {

                if (feature.getLogoLink() == null || feature.getLogoLink().isEmpty()) {

                    Glide.with(this).load(R.drawable.icon_trans)
                            .placeholder(ContextCompat.getDrawable(this, R.drawable.icon_trans))
                            .error(R.drawable.icon_trans).placeholder(R.drawable.icon_trans).into(background);
                } else {

                    Glide.with(this).load(feature.getLogoLink())
                            .placeholder(ContextCompat.getDrawable(this, R.drawable.icon_trans))
                            .error(R.drawable.icon_trans).placeholder(R.drawable.icon_trans).into(background);
                }

            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }


        // A click on a channel other than the previous one restarts playback and stays in browse
        // mode. A second click on the same object enters full-screen mode and snapshots the
        // fragment's list and position. It then replays only when the player has gone idle, such
        // as after an error.
        Uri uri = Uri.parse(feature.getUrl());

        currentChannel = feature;

        clickCounter = 1;
        // This is a reference comparison, so an equal but separate Channel object counts as a new
        // channel.
        if (lastChannel != feature) {
            lastChannel = feature;
            clickCounter = 0;
            releasePlayer();
            playChannel(uri);
        } else {
            ++clickCounter;
            currentChannelPosition = position;
            channelList = frag.getChannelList();
            isListShown = false;
            details.setVisibility(View.GONE);
            clChannelsHolder.setVisibility(View.GONE);
            if (player.getPlaybackState() == Player.STATE_IDLE) {

                releasePlayer();
                playChannel(uri);
            }

        }


    }

    @Override
    public void handleRadioLongClick(Channel feature) {
    }

    /**
     * Creates a fresh list fragment with empty arguments and replaces whatever is in the list
     * container, under the tag fragment_channels.
     */
    private void showFragment() {

        frag = new ChannelRadioListFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        manager.beginTransaction().replace(R.id.fragment_channel_list, frag, "fragment_channels").commit();

    }

    /**
     * Always builds a new ExoPlayer and overwrites the field, so callers release the old one
     * first; initializePlayer calls it only when no player exists. The source type is inferred
     * from the URI. A URI that Util treats as HLS, such as one ending in .m3u8, gets an HLS source
     * with chunkless preparation; any other URI gets a progressive source. Both fetch with the
     * app's user agent.
     */
    private void playChannel(Uri uri) {

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setLiveTargetOffsetMs(5000))
                .build();


        Log.d("Tamsin", "playChannel: " + uri.toString());
        playerView.setPlayer(player);
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent(getString(R.string.app_agent));


        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().build()).build();
        BaseMediaSource mediaSource = Util.inferContentType(uri, null) == C.TYPE_HLS
                ? new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(mediaItem)
                : new ProgressiveMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy()).createMediaSource(mediaItem);


        player.addListener(new PlayerEventListener());

        player.setMediaSource(mediaSource);

        // prepare followed by setPlayWhenReady(true) starts playback as soon as enough is
        // buffered.
        player.prepare();

        player.setPlayWhenReady(true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result carries a position in the fragment's current list, and the channel at that
        // position plays at once.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {

            currentChannelPosition = data.getExtras().getInt(ChannelRadioActivity.CHANNEL_POSITION, 0);
            currentChannel = frag.getChannelList().get(currentChannelPosition);
            releasePlayer();
            playChannel(Uri.parse(currentChannel.getUrl()));
        }
    }

    /**
     * Wraps focus around the channel list: UP on the first row jumps to the last, and DOWN on the
     * last row jumps to the first. Until the fragment, its list and its adapter exist, keys go
     * straight to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (frag == null || frag.channelRecycler == null || frag.adapter == null) {
                return super.onKeyDown(keyCode, event);
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                View focusedChild = frag.channelRecycler.getFocusedChild();
                if (focusedChild != null && frag.channelRecycler.getChildAdapterPosition(focusedChild) == 0) {

                    final int lastItemPosition = frag.adapter.getItemCount() - 1;

                    if (lastItemPosition >= 0) {

                        // The target row may not be laid out yet after scrolling, so focus is
                        // requested 100 ms later and skipped if the view is still missing.
                        frag.channelRecycler.scrollToPosition(lastItemPosition);


                        frag.channelRecycler.postDelayed(() -> {

                            View viewHolder = frag.channelRecycler.getLayoutManager().findViewByPosition(lastItemPosition);
                            if (viewHolder != null) {
                                viewHolder.requestFocus();
                            }
                        }, 100);

                        // Consuming the key stops the default focus search from moving focus
                        // elsewhere.
                        return true;
                    }

                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                View focusedChild = frag.channelRecycler.getFocusedChild();
                if (focusedChild != null) {

                    int pos = frag.channelRecycler.getChildAdapterPosition(focusedChild);
                    final int lastItemPosition = frag.adapter.getItemCount() - 1;
                    if (pos == lastItemPosition && lastItemPosition >= 0) {

                        frag.channelRecycler.scrollToPosition(0);


                        frag.channelRecycler.postDelayed(() -> {

                            // After scrolling to the top, child 0 is the first visible row, which
                            // is position 0.
                            View viewHolder = frag.channelRecycler.getChildAt(0);
                            if (viewHolder != null) {
                                viewHolder.requestFocus();
                            }
                        }, 100);

                        return true;
                    }

                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every key action here runs on release. Any exception is caught, and the key then falls
     * through to the default handler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_UNKNOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                // KEYCODE_PAGE_UP pages the list the same way as KEYCODE_MEDIA_NEXT. The jump is
                // ten rows, clamped to the last item: at position 95 of 100 items it lands on 99.
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (isListShown) {

                        if (currentChannelPosition + 10 >= frag.getItemCount()) {
                            currentChannelPosition = frag.getItemCount() - 1;
                        } else {
                            currentChannelPosition = currentChannelPosition + 10;
                        }

                        frag.smoothScrollTo(currentChannelPosition);

                    }
                    break;

                // In full-screen mode UP moves to the next index and wraps; with 5 channels, index
                // 4 goes to 0. In browse mode it only lowers the tracked position by one, stopping
                // at 0.
                case KeyEvent.KEYCODE_DPAD_UP:


                    if (!isListShown) {
                        releasePlayer();
                        if (currentChannelPosition < channelList.size() - 1) {
                            currentChannelPosition = currentChannelPosition + 1;
                        } else {
                            currentChannelPosition = 0;
                        }
                        currentChannel = channelList.get(currentChannelPosition);
                        lastChannel = currentChannel;
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        showChannelDetails(currentChannel);
                    } else {
                        if (currentChannelPosition > 0)
                            currentChannelPosition = currentChannelPosition - 1;
                    }

                    return true;

                // Mirror of UP. In full-screen mode DOWN moves to the previous index and wraps
                // from 0 to the last. In browse mode it advances the tracked position, up to the
                // fragment's last item.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!isListShown) {
                        releasePlayer();

                        if (currentChannelPosition > 0) {
                            currentChannelPosition = currentChannelPosition - 1;
                        } else {
                            currentChannelPosition = channelList.size() - 1;
                        }
                        currentChannel = channelList.get(currentChannelPosition);
                        lastChannel = currentChannel;
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        showChannelDetails(currentChannel);
                    } else {
                        if (currentChannelPosition < frag.getItemCount() - 1) {
                            currentChannelPosition = currentChannelPosition + 1;
                        }
                    }
                    return true;
                // The category index moves only in browse mode and stays within categoryList;
                // reloadCategory runs after each move.
                case KeyEvent.KEYCODE_DPAD_RIGHT:

                    if (currentPosition < categoryList.size() - 1 && isListShown) {
                        currentPosition++;
                        reloadCategory();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:

                    if (currentPosition > 0 && isListShown) {
                        currentPosition--;
                        reloadCategory();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // KEYCODE_PAGE_DOWN pages back ten rows, clamped at 0: position 7 goes to 0, and
                // position 25 goes to 15.
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (isListShown) {
                        if (currentChannelPosition >= 10) {
                            currentChannelPosition = currentChannelPosition - 10;
                        } else {
                            currentChannelPosition = 0;
                        }
                        frag.smoothScrollTo(currentChannelPosition);
                    }
                    break;

                // Only full-screen mode reacts: a pending number is committed; otherwise playback
                // toggles between play and pause.
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                    if (!isListShown) {
                        try {
                            if (isNumberModeOn) {
                                // The typed number n selects index n - 1 and is accepted when n
                                // is at most the list size. With 10 channels, "10" plays
                                // index 9 and "11" is refused. Input too long for an int throws
                                // NumberFormatException, which the catch below swallows.
                                if (channelList.size() >= Integer.valueOf(number)) {
                                    releasePlayer();
                                    currentChannelPosition = Integer.valueOf(number) - 1;
                                    currentChannel = channelList.get(currentChannelPosition);
                                    lastChannel = currentChannel;
                                    playChannel(Uri.parse(currentChannel.getUrl()));
                                    showChannelDetails(currentChannel);
                                    number = "";
                                    tvChannelNumberToSelect.setText("");
                                    isNumberModeOn = false;
                                } else {

                                    number = "";
                                    tvChannelNumberToSelect.setText("");
                                    Toast.makeText(this, "No channel with this number in this category", Toast.LENGTH_SHORT).show();
                                    isNumberModeOn = false;
                                }

                            } else if (player.isPlaying()) {

                                player.pause();

                            } else {
                                player.play();
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }

                    }

                    break;
                // Unlike ENTER, this commits a typed number in either mode. Without a number it
                // leaves full-screen mode through onBackPressed(false). A number that does not
                // parse throws to the outer catch.
                case KeyEvent.KEYCODE_DPAD_CENTER:

                    if (isNumberModeOn) {

                        if (channelList.size() >= Integer.valueOf(number)) {
                            releasePlayer();
                            currentChannelPosition = Integer.valueOf(number) - 1;
                            currentChannel = channelList.get(currentChannelPosition);
                            lastChannel = currentChannel;
                            playChannel(Uri.parse(currentChannel.getUrl()));
                            showChannelDetails(currentChannel);
                            number = "";
                            tvChannelNumberToSelect.setText("");
                            isNumberModeOn = false;
                        } else {
                            number = "";
                            tvChannelNumberToSelect.setText("");
                            Toast.makeText(this, "No channel with this number in this category", Toast.LENGTH_SHORT).show();
                            isNumberModeOn = false;
                        }

                    } else {
                        onBackPressed(false);
                    }
                    return true;

                // Back first cancels number entry. Only when no number is being typed does it
                // leave full-screen mode or, in browse mode, run the default back handling.
                case KeyEvent.KEYCODE_BACK:
                    try {
                        if (isNumberModeOn) {
                            isNumberModeOn = false;
                            number = "";
                            tvChannelNumberToSelect.setText("");
                        } else {
                            onBackPressed(true);
                        }
                        return true;

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                    break;

                case KeyEvent.KEYCODE_0:
                    // Zero only extends a number already being typed
                    if (isNumberModeOn) {
                        number = number + (char) event.getUnicodeChar();
                        tvChannelNumberToSelect.setText(number);
                    }
                    break;

                // Digits count only in full-screen mode: the first one starts number entry and
                // later ones are appended. getUnicodeChar turns the key into its digit character,
                // so KEYCODE_7 appends '7'.
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    if (!isListShown) {
                        if (isNumberModeOn) {
                            number = number + (char) event.getUnicodeChar();

                        } else {
                            isNumberModeOn = true;
                            number = String.valueOf((char) event.getUnicodeChar());
                        }

                        tvChannelNumberToSelect.setText(number);
                    }
                    break;

                // Any other key in full-screen mode hides the channel info, then gets the default
                // handling.
                default:

                    if (!isListShown) {
                        showChannelDetails(currentChannel);
                    }
                    return super.onKeyUp(keyCode, event);

            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return super.onKeyUp(keyCode, event);
    }



    /**
     * Returns the application's shared HTTP data source factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return ((ShowTvApp) getApplication()).getHttpDataSourceFactory();
    }

    private void initializePlayer() {

        // This does nothing while a player exists. releasePlayer() nulls the field so this can run
        // again; back from the background, the station that was playing is started again.
        if (player == null && currentChannel != null) {
            playChannel(Uri.parse(currentChannel.getUrl()));
        }
        // With no channel chosen, this builds an empty player with a fresh track selector and
        // event logger, so the view holds a player before anything plays. A later click releases
        // it and playChannel builds the next one.
        if (player == null) {

            AdaptiveTrackSelection.Factory trackSelectorFactory;

            trackSelectorFactory = new AdaptiveTrackSelection.Factory();

            ((ShowTvApp) getApplication()).buildRenderersFactory();

            trackSelector = new DefaultTrackSelector(/* context= */ this, trackSelectorFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackGroupArray = null;

            player =
                    new ExoPlayer.Builder(/* context= */ this)
                            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setLiveTargetOffsetMs(5000))
                            .build();

            player.addListener(new PlayerEventListener());

            player.setPlayWhenReady(true);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);
            playerView.setPlayer(player);
        }

    }

    /**
     * Walks the cause chain of a source-type error and returns true when any cause is a
     * BehindLiveWindowException; errors of other types return false at once.
     */
    private boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }


    /**
     * Does nothing when no player exists. Otherwise it releases the player and clears the player,
     * track selector and logger, which lets initializePlayer and the restart paths build a new
     * one.
     */
    private void releasePlayer() {
        if (player != null) {

            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }

    }


    /**
     * Disposes the subscription currently held in disposable, which onCreate last set to the
     * two-minute session check.
     */
    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

}
