/*
 * Plays the live TV or radio channels of one category on a remote-driven screen. From the intent's
 * category, it loads a channel list fragment. Clicking a channel once previews it in the player,
 * and clicking the same channel again hides the list for full-screen viewing. Remote keys then
 * switch categories, step through channels with wraparound, jump ten rows, or take typed channel
 * numbers; all of this steers through the shared fields isListShown, currentChannelPosition and
 * channelList. Each channel change releases the ExoPlayer and builds a new one in playChannel,
 * while the lifecycle callbacks release and rebuild it and a two-minute timer re-checks the login
 * token.
 */
package com.fenvirix.app.channel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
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

import retrofit2.HttpException;

/**
 * Receives list clicks and long clicks from the channel list fragment through
 * ChannelClickListener.
 */
@SuppressWarnings("ALL")
public class ChannelHomeActivity extends AppCompatActivity implements ChannelClickListener {
    /**
     * Extra key read from the result intent in onActivityResult to pick the channel index to play;
     * when it is missing, index 0 is used.
     */
    public static final String CHANNEL_POSITION = "ChannelPosition";
    /**
     * Matched in onActivityResult; results for any other request code are ignored here.
     */
    public static final int REQUEST_CODE = 231;

    /**
     * Shared by all instances and installed as the process-wide CookieHandler in onCreate, so
     * HttpURLConnection requests, which DefaultHttpDataSource makes, keep cookies, accepting them
     * only from the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    private static final boolean USE_TEXTURE_VIEW = false;
    private static final boolean ENABLE_SUBTITLES = true;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final String TAG = "fenvirix";
    private ImageView logoimageView;
    /**
     * True while the channel list is on screen, false during full-screen playback; most branches
     * in onKeyUp depend on it.
     */
    private boolean isListShown = true;
    /**
     * Index of categoryId inside categoryList, moved by DPAD left and right; it is -1 when the
     * category is not in the list, so the first right press then goes to index 0.
     */
    private int currentPosition;
    private List<String> categoryList;
    private String categoryId;
    private String names;
    private AppRepository repo;
    private TextView header;
    private ChannelViewModel viewModel;
    private Disposable disposable;
    private ImageView ivChannel;
    private TextView tvChannelNumber;
    private TextView tvChannelName;
    private TextView tvChannelNumberToSelect;
    private String channelId;
    private TextView details;
    private FragmentManager manager;
    /**
     * Counts automatic restarts after playback errors; reaching STATE_READY sets it back to 0, so
     * the error message provider restarts once per run of failures.
     */
    int retryCount = 0;

    private PlayerView playerView = null;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    ChannelListFragment frag;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private EventLogger eventLogger;
    private TrackGroupArray lastSeenTrackGroupArray;
    private View channelInfo;
    /**
     * Set on disconnect and cleared only after a reconnect has restarted playback.
     */
    private boolean isDisconnected;

    /**
     * The channel last clicked or switched to; handleChannelClick compares it by reference to tell
     * a first click from a second one.
     */
    private Channel lastChannel;
    private Channel currentChannel;
    /**
     * Snapshot of the fragment's list taken when entering full screen; channel switching and
     * number entry index into it, so it must be set before those keys are used.
     */
    private List<Channel> channelList;
    private ConstraintLayout clChannelsHolder;
    /**
     * Index into the channel list: in list mode it follows the highlighted row, in full screen it
     * is the playing channel.
     */
    private int currentChannelPosition;
    /**
     * Digits typed so far in number mode; cleared after every confirm or cancel.
     */
    private String number;
    private boolean isNumberModeOn = false;
    private int clickCounter;
    View include;
    NetworkStateReceiver networkStateReceiver;

    /**
     * Takes the default back action only when the list is already shown and the call comes from
     * the Back key; every other case, including DPAD center outside number mode, brings the list
     * and details back and scrolls to the current channel.
     */
    public void onBackPressed(boolean channelGuideMode) {
        if (isListShown && channelGuideMode) {
            super.onBackPressed();
        } else{
            isListShown = true;
            clChannelsHolder.setVisibility(View.VISIBLE);
            details.setVisibility(View.VISIBLE);
            frag.smoothScrollTo(currentChannelPosition);
        }

    }

    @SuppressLint({"CheckResult", "UnsafeOptInUsageError"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_home);
        playerView = findViewById(R.id.player_view);
        logoimageView = findViewById(R.id.radioImageView);
        ivChannel = findViewById(R.id.channel_logo);
        tvChannelNumberToSelect = findViewById(R.id.tv_channel_number);
        tvChannelName = findViewById(R.id.channel_name);
        tvChannelNumber = findViewById(R.id.channel_number);
        details = findViewById(R.id.text_details);
        clChannelsHolder = findViewById(R.id.cl_channels_holder);
        channelInfo = findViewById(R.id.channel_info);
        include = findViewById(R.id.include);
        ConstraintLayout layout = findViewById(R.id.cl_channels_holder);
        // Repository holding the token, UUID and activation code used by the requests below.
        repo = AppRepository.getInstance(this);

        manager = getSupportFragmentManager();
        viewModel = new ChannelViewModel(this);
        // The intent must carry extras with a category_id, since getExtras() is dereferenced
        // directly.
        categoryId = getIntent().getExtras().getString("category_id");
        Log.d("TAG@@@", "onCreate: " + categoryId);
        names = getIntent().getExtras().getString("name");
        header = findViewById(R.id.text_category_header);


        // Requests categories asynchronously; the result arrives on the main thread and fills
        // categoryList, so category switching with the arrow keys waits for it.
        disposable = viewModel
                .getCategoryList(SplashActivity.codeActive(this),
                        SplashActivity.usCurrentDate(),
                        repo.getToken()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setCategoryList, this::handleCategoryError);
        // Stores a random UUID only when none is saved yet; later launches keep the saved one.
        if (repo.getUUID() != null) {
            repo.getUUID();
        } else {

            repo.setUUID(UUID.randomUUID().toString());
        }
        // Radio list request; failures share the category error handler and toast.
        disposable = viewModel
                .getRadioList(SplashActivity.codeActive(this),
                        SplashActivity.usCurrentDate(),
                        repo.getToken()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setFeaturesList, this::handleCategoryError);
        Log.d(TAG, "onCreate: " + names);

        // Every two minutes, on the io scheduler, builds a token-check Single for the current
        // channel's name and subscribes to it; this runs until disposed in onDestroy or until an
        // error ends the outer stream.
        disposable = Observable.interval(2, TimeUnit.MINUTES, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(interval -> viewModel.checkToken(currentChannel.getName())
                        .observeOn(Schedulers.io())
                        .onErrorResumeNext(throwable -> {
                            // Handle specific error types, e.g., HTTP errors
                            if (throwable instanceof HttpException) {
                                HttpException httpException = (HttpException) throwable;
                                if (httpException.code() == 404) {
                                    Log.d(TAG, "HTTP 404 error occurred: " + httpException.message());
                                }
                            }
                            return Single.error(throwable);
                        })
                )
                .subscribe(singleResult -> {
                    singleResult.subscribe(
                            response -> {
                                if (!response.isStatus()) {
                                    // If the response status is false, remove the code and navigate to the login page
                                    viewModel.removeCode();
                                    Intent intent = new Intent(this, LoginActivity.class);
                                    // Clearing the task drops this activity and the rest of the
                                    // back stack, leaving the login screen as the only activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            },
                            error -> {
                                // Handle error
                                Log.e(TAG, "Error occurred: " + error.getMessage());
                            }
                    );
                }, error -> {
                    // Handle error from the outer Observable
                    Log.e(TAG, "Error occurred: " + error.getMessage());
                });


        header.setText(categoryId);
        // The radio logo view is shown only for the "Radio" category; playChannel loads the
        // channel logo into it.
        if (categoryId.equals("Radio")) {
            logoimageView.setVisibility(View.VISIBLE);

        } else {
            logoimageView.setVisibility(View.GONE);
        }
        // Both extras are required; only the channel id is kept and passed on to the fragment as
        // channel_id.
        if (getIntent().hasExtra("Channel") && getIntent().hasExtra("position")) {
            Channel tempChannel = (Channel) getIntent().getSerializableExtra("Channel");
            channelId = tempChannel.getId();
        }
        showFragment();
        CookieHandler currentHandler = CookieHandler.getDefault();
        // Installs the shared cookie manager only when another handler, or none, is the default.
        if (currentHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // The buffering spinner shows whenever the player buffers, whether or not play is
        // requested.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // Uses the generic message when the exception message is empty; the provider set right
        // after replaces this one.
        playerView.setErrorMessageProvider(new ErrorMessageProvider<PlaybackException>() {
            @Override
            public Pair<Integer, String> getErrorMessage(PlaybackException throwable) {
                String errorMessage = getString(R.string.error_generic);
                if (!throwable.getMessage().isEmpty()) {
                    errorMessage = throwable.getMessage();
                }

                return Pair.create(0, errorMessage);
            }
        });
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        // Default track selection parameters, reused each time initializePlayer builds a selector.
        trackSelectorParameters =
                new DefaultTrackSelector.ParametersBuilder(
                        /* context= */ this)
                        .build();
        // Watches connectivity; onDisconnect only records the loss, and onConnect acts on it.
        networkStateReceiver = new NetworkStateReceiver(this, new NetworkStateReceiver.ConnectionListener() {
            @Override
            public void onConnect() {
                // Network is connected. A stopped screen has no player; onStart plays the
                // channel again.
                if (currentChannel != null && isDisconnected && player != null) {
                    releasePlayer();
                    playChannel(Uri.parse(currentChannel.getUrl()));
                    isDisconnected = false;
                }

            }

            @Override
            public void onDisconnect() {
                // Network is disconnected
                isDisconnected = true;
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // On API 24 and above the player lives from onStart to onStop, so it keeps playing while
        // visible in multi-window; on older APIs it lives from onResume to onPause.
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
        // The null check also rebuilds the player on newer APIs if it was released while the
        // activity stayed started.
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

    /**
     * Shows the banner with the channel logo, or the app icon when the link is null or empty, plus
     * the name and a 1-based number; for example, position 4 shows "5".
     */
    public void showChannelDetails(Channel channel) {
        if (channel.getLogoLink() != null && !channel.getLogoLink().equals(""))
            Glide.with(this).load(channel.getLogoLink()).into(ivChannel);
        else
            ivChannel.setImageResource(R.drawable.app_icon);
        tvChannelName.setText(channel.getName());
        tvChannelNumber.setText(String.valueOf(currentChannelPosition + 1));
        channelInfo.setVisibility(View.VISIBLE);
        // Each call posts its own hide and earlier posts are not cancelled, so with calls at 0 s
        // and 2 s the banner hides at 3 s.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed after a 3-second delay.
                channelInfo.setVisibility(View.GONE);
            }
        }, 3000); // 3000 milliseconds = 3 seconds

    }

    /**
     * A null player is what initializePlayer, onResume and onConnect check; the selector and
     * logger tied to the released player are dropped with it.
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
     * Expects a non-empty list, since it reads the first channel for the header and the stream.
     */
    private void setParticularList(List<Channel> channels) {
        header.setText(channels.get(0).getTitle());
        playChannel(Uri.parse(channels.get(0).getUrl()));
    }

    /**
     * Puts the localized All and Favorites entries before the server categories, so server
     * category i sits at index i + 2; currentPosition is then recomputed to match categoryId.
     */
    private void setCategoryList(List<String> categories) {
        List<String> data = new ArrayList<>();
        data.add(getString(R.string.channel_category_all));
        data.add(getString(R.string.channel_category_favorites));
        data.addAll(categories);

        categoryList = data;
        currentPosition = categoryList.indexOf(categoryId);
    }

    private void setFeaturesList(List<Channel> channels) {
    }


    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any failure of either list request logs the message and shows a toast; nothing retries.
     */
    private void handleCategoryError(Throwable error) {
        Log.e("fenvirix", "Category List error");
        Log.e("fenvirix", String.valueOf(error.getMessage()));

        showToast(R.string.message_category_failure);
    }

    /**
     * A first click on a channel other than lastChannel previews it with the list still visible; a
     * second click on the same one goes full screen, snapshots the fragment's list and restarts
     * playback only if the player has gone idle.
     */
    @Override
    public void handleChannelClick(Channel channel, int position) {

        Uri uri = Uri.parse(channel.getUrl());
        this.currentChannel = channel;
        clickCounter = 1;
        if (lastChannel != channel) {
            lastChannel = channel;
            clickCounter = 0;
            releasePlayer();
            playChannel(uri);
        } else {
            clickCounter++;
            currentChannelPosition = position;
            channelList = frag.getChannelList();
            isListShown = false;
            details.setVisibility(View.GONE);
            clChannelsHolder.setVisibility(View.GONE);
            // STATE_IDLE means playback stopped, for example after an error, so the stream is
            // started again; otherwise it keeps playing untouched.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                releasePlayer();
                playChannel(uri);
            }
        }

    }

    /**
     * In the favorites category a long click removes the channel and reloads the favorites list;
     * in every other category it adds the channel to favorites.
     */
    @Override
    public void handleChannelLongClick(Channel channel) {
        if (categoryId.equals(getString(R.string.favorites))) {
            viewModel.unfavoriteChannel(channel);
            frag.loadFavoriteList();
            showToast(R.string.message_unfavorite_success);
            return;
        }

        viewModel.insertChannelFavorite(channel);
        showToast(R.string.message_favorite_success);


    }

    /**
     * Replaces the list fragment with a new one for categoryId and reassigns frag, so later calls
     * reach the new fragment; channel_id is null unless the intent carried a Channel.
     */
    private void showFragment() {

        // passing categoryId to the bundle...
        Bundle bundle = new Bundle();
        bundle.putString("category_id", categoryId);
        bundle.putString("channel_id", channelId);

        // sending bundle to the ChannelListFragment to receive live TV channels list
        frag = new ChannelListFragment();
        frag.setArguments(bundle);

        // committing fragment
        manager
                .beginTransaction()
                .replace(R.id.fragment_channel_list, frag, "fragment_channels")
                .commit();

    }

    /**
     * Builds a new ExoPlayer on every call without releasing the old one, so callers release
     * first; currentChannel must be non-null because its logo is loaded at the end.
     */
    private void playChannel(Uri uri) {
        DefaultMediaSourceFactory msFactory = new DefaultMediaSourceFactory(this);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(msFactory.setLiveTargetOffsetMs(5000))
                .build();
        Log.d("Mamoon", "playChannel: " + uri.toString());
        playerView.setPlayer(player);
        // Produces DataSource instances through which media data is loaded.

        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();

        // Stream requests carry the app's own user agent from resources.
        factory.setUserAgent(getString(R.string.app_agent));
        MediaItem mediaItem =
                new MediaItem.Builder()
                        .setUri(uri)
                        .setLiveConfiguration(
                                new MediaItem.LiveConfiguration.Builder().build())
                        .build();

        // The type is inferred from the URI path, so a path ending in .m3u8 becomes HLS; any other
        // type, DASH included, goes to the progressive source.
        @C.ContentType int type = Util.inferContentType(uri, null);
        BaseMediaSource mediaSource;


        switch (type) {
            case C.TYPE_HLS:
                // Chunkless preparation lets HLS prepare from playlist information without first
                // loading media chunks when the playlist declares its formats.
                mediaSource = new HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true).createMediaSource(mediaItem);

                break;
            default:
                mediaSource = new ProgressiveMediaSource.Factory(factory)
                        .setLoadErrorHandlingPolicy(
                                new DefaultLoadErrorHandlingPolicy()).createMediaSource(mediaItem);
                break;
        }
        player.addListener(new PlayerEventListener());

        // Prepares and starts playback at once.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
        Glide.with(this).load(currentChannel.getLogoLink()).into(logoimageView);

    }


    /**
     * Replays the last channel when one was playing; with no channel yet, it builds an idle player
     * with no media, adaptive track selection and an EventLogger, so playerView always has a
     * player.
     */
    @SuppressLint("UnsafeOptInUsageError")
    @TargetApi(23)

    private void initializePlayer() {
        // Back from the background, the channel that was playing is started again.
        if (player == null && currentChannel != null) {
            playChannel(Uri.parse(currentChannel.getUrl()));
        }
        // Skipped whenever playChannel above has just created a player.
        if (player == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            ((ShowTvApp) getApplication()).buildRenderersFactory();
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackGroupArray = null;

            player = new ExoPlayer.Builder(this)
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
     * Returns the application's shared HTTP data source factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return ((ShowTvApp) getApplication()).getHttpDataSourceFactory();
    }

    /**
     * Walks the source exception's cause chain; returns true only for source errors with a
     * BehindLiveWindowException somewhere in that chain.
     */
    @SuppressLint("UnsafeOptInUsageError")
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Plays the index returned by the activity started with REQUEST_CODE, taken from the
        // fragment's current list, which must contain it.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            currentChannelPosition = data.getExtras().getInt(CHANNEL_POSITION, 0);
            currentChannel = frag.getChannelList().get(currentChannelPosition);
            releasePlayer();
            playChannel(Uri.parse(currentChannel.getUrl()));
        }
    }

    @Override
    public void onDestroy() {
        // Disposes the subscription stored last in disposable, the two-minute token check.
        disposable.dispose();
        super.onDestroy();
    }

    /**
     * Relies on currentPosition being a valid index into categoryList, which the arrow key checks
     * ensure.
     */
    private void reloadCategory() {
        categoryId = categoryList.get(currentPosition);
        header.setText(categoryId);
        showFragment();
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Category switching works only with the list visible; the key is consumed either way.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (currentPosition > 0 && isListShown) {
                    currentPosition -= 1;
                    reloadCategory();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // categoryList stays null until the category request returns.
                if (categoryList != null && currentPosition < categoryList.size() - 1 && isListShown) {
                    currentPosition += 1;
                    reloadCategory();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // In full screen, UP plays the next channel and wraps from last to first; with 5
                // channels, index 4 goes to 0. Setting lastChannel makes a later click on this
                // channel count as a second click.
                if (!isListShown) {
                        releasePlayer();
                        if (currentChannelPosition < channelList.size() - 1) {
                            currentChannelPosition += 1;
                        } else {
                            currentChannelPosition = 0;
                        }
                        currentChannel = channelList.get(currentChannelPosition);
                        lastChannel = currentChannel;
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        showChannelDetails(currentChannel);
                } else {
                    // In list mode only the index moves; playback does not change.
                    if (currentChannelPosition > 0)
                        currentChannelPosition -= 1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN plays the previous channel and wraps from first to last; with 5 channels,
                // index 0 goes to 4.
                if (!isListShown) {
                        releasePlayer();
                        if (currentChannelPosition > 0) {
                            currentChannelPosition -= 1;
                        } else {
                            currentChannelPosition = channelList.size() - 1;
                        }
                        currentChannel = channelList.get(currentChannelPosition);
                        lastChannel = currentChannel;
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        showChannelDetails(currentChannel);
                } else {
                    // Bounded by the fragment's item count.
                    if (currentChannelPosition < frag.getItemCount() - 1)
                        currentChannelPosition += 1;
                }

                return true;
            // Jumps ten rows forward, clamped to the last row; with 25 items, 20 goes to 24 and 5
            // goes to 15. These cases break, so they also reach super.onKeyUp.
            case KeyEvent.KEYCODE_UNKNOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_UP:
                if (isListShown) {
                    if (currentChannelPosition + 10 >= frag.getItemCount()) {
                        currentChannelPosition = frag.getItemCount() - 1;
                    } else {
                        currentChannelPosition += 10;
                    }
                    frag.smoothScrollTo(currentChannelPosition);
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (isListShown) {
                    // Ten rows back, clamped at the top; 7 goes to 0.
                    if (currentChannelPosition >= 10) {
                        currentChannelPosition -= 10;
                    } else {
                        currentChannelPosition = 0;
                    }
                    frag.smoothScrollTo(currentChannelPosition);
                }
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Digits build the typed number only in full screen; getUnicodeChar yields the
                // digit character, so pressing 1 then 2 gives "12".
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
            case KeyEvent.KEYCODE_0:
                // A leading zero does not start number mode
                if (isNumberModeOn) {
                    // Appends zero only after a first digit, so 1 then 0 gives "10".
                    number = number + (char) event.getUnicodeChar();
                    tvChannelNumberToSelect.setText(number);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (isNumberModeOn) {
                    // Accepts numbers from 1 to the list size; "12" with 15 channels plays index
                    // 11, and "20" shows the toast. Entry is cleared in both cases.
                    if(channelList.size() >= Integer.valueOf(number)){
                        releasePlayer();
                        currentChannelPosition = Integer.valueOf(number) - 1;
                        currentChannel = channelList.get(currentChannelPosition);
                        lastChannel = currentChannel;
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        showChannelDetails(currentChannel);
                        number = "";
                        tvChannelNumberToSelect.setText("");
                        isNumberModeOn = false;
                    } else{
                        number = "";
                        tvChannelNumberToSelect.setText("");
                        Toast.makeText(this, "No channel with this number in this category", Toast.LENGTH_SHORT).show();
                        isNumberModeOn = false;
                    }
                } else{
                    // Without number entry, center brings the list back.
                    onBackPressed(false);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back first cancels a typed number; otherwise onBackPressed(true) returns from
                // full screen to the list, or leaves when the list is shown.
                if (isNumberModeOn) {
                    isNumberModeOn = false;
                    number = "";
                    tvChannelNumberToSelect.setText("");
                } else{
                    onBackPressed(true);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // In full screen, Enter confirms a typed number the same way center does; without
                // one, it toggles between pause and play.
                if (!isListShown) {
                    if (isNumberModeOn) {
                        if(channelList.size() >= Integer.valueOf(number)){
                            releasePlayer();
                            currentChannelPosition = Integer.valueOf(number) - 1;
                            currentChannel = channelList.get(currentChannelPosition);
                            lastChannel = currentChannel;
                            playChannel(Uri.parse(currentChannel.getUrl()));
                            showChannelDetails(currentChannel);
                            number = "";
                            tvChannelNumberToSelect.setText("");
                            isNumberModeOn = false;
                        } else{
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
                }
                break;
            default:
                // Any other key in full screen flashes the channel banner.
                if (!isListShown) {

                    showChannelDetails(currentChannel);
                }
        }
        // Keys whose case breaks, and the default case, are passed on to the framework.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Attached to every player built by playChannel and initializePlayer.
     */
    private class PlayerEventListener implements Player.Listener {

        @SuppressLint("UnsafeOptInUsageError")
        @Override
        public void onPlayerError(PlaybackException e) {
            // For behind-live-window errors, the same player seeks to its default live position
            // and prepares again.
            if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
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
            // isTypeSupportedOrEmpty is true when the stream has no tracks of that type, so an
            // audio-only stream gives no video toast.
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_VIDEO)) {
                showToast(R.string.error_unsupported_video);
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_AUDIO)) {
                showToast(R.string.error_unsupported_audio);
            }
        }
    }

    /**
     * Builds the message the PlayerView shows for an error. For most errors it also restarts
     * playback as a side effect: always behind the live window, once for the others until the
     * channel plays again (retryCount).
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            // Starts from the exception's message; only the decoder branch below replaces it with
            // a resource string.
            String errorString = e.getMessage();
            Throwable cause = e.getCause();

            if (retryCount < 0) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
                retryCount++;
            } else if(e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW){
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
            }
            else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // A null codecInfo means no decoder was chosen; the three cases split a failed
                // decoder query, a missing secure decoder and no decoder for the mime type, while
                // the else branch names a decoder that failed to start.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(
                                R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(
                            R.string.error_instantiating_decoder,
                            decoderInitializationException.codecInfo.name);
                }
            } else if (retryCount++ < 1) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
            }
            return Pair.create(0, errorString);
        }
    }
}
