/*
 * Runs the TV screen that shows a category's channel list over a live player and switches channels
 * from clicks and remote keys. onCreate reads the category from the intent, starts the category
 * and radio requests and a two-minute token check, and puts a ChannelListFragment in place; the
 * fragment calls back through handleChannelClick and handleChannelLongClick. playChannel builds a
 * fresh ExoPlayer for each channel, so each switch first calls releasePlayer, while the lifecycle
 * methods create and release the player by API level. isListShown, currentChannelPosition,
 * channelList and lastChannel are shared by the click handler and the key handlers, which treat
 * keys differently in list mode and full-screen mode.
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

import androidx.annotation.NonNull;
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
import com.fenvirix.app.util.LocalHelper;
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

public class CategoryAndChannelHomeActivity extends AppCompatActivity implements ChannelClickListener {

    /**
     * Request code checked in onActivityResult; a matching RESULT_OK reply carries the channel
     * position under CHANNEL_POSITION.
     */
    public static final int REQUEST_CODE = 231;

    private AppRepository repo;
    private ChannelViewModel viewModel;
    /**
     * After onCreate this holds the two-minute token check subscription, the last one assigned to
     * it; onDestroy disposes it.
     */
    private Disposable disposable;

    private DefaultTrackSelector trackSelector;
    private TrackGroupArray lastSeenTrackGroupArray;

    private ExoPlayer player;
    private PlayerView playerView;
    private EventLogger eventLogger;
    private DefaultTrackSelector.Parameters trackSelectorParameters;

    private String categoryId;
    private String channelId;
    /**
     * Digits typed on the remote while number mode is on, kept as text until a confirm key turns
     * them into a one-based channel number.
     */
    private String number,names;

    /**
     * Channel being played; playChannel loads its logo, and the token check, reconnect, resume and
     * error restarts all read its name or URL, so it must be set before any of them needs it.
     */
    private Channel currentChannel;
    /**
     * Zero-based index into channelList in full screen and into the fragment's list while the list
     * is shown; page keys, arrow keys and number entry all move it.
     */
    private int currentChannelPosition;

    private int clickCounter;

    private ImageView logoimageView;
    private ImageView ivChannel;

    private TextView header;

    private ConstraintLayout clChannelsHolder;

    /**
     * Snapshot of the fragment's channels taken on the second click of a channel; full-screen
     * switching and number entry index into it, so they rely on that click having happened.
     */
    private List<Channel> channelList;
    private TextView tvChannelNumberToSelect;
    private TextView tvChannelName;
    private TextView tvChannelNumber;
    private TextView details;
    private List<String> categoryList;

    /**
     * Index of categoryId in categoryList, or -1 from indexOf when the category is not in it.
     */
    private int currentPosition;

    private FragmentManager manager;
    ChannelListFragment frag;
    private final String TAG = "fenvirix";

    private boolean isDisconnected;
    NetworkStateReceiver networkStateReceiver;

    private static final boolean ENABLE_SUBTITLES = true;
    private static final boolean USE_TEXTURE_VIEW = false;

    /**
     * Process-wide cookie store installed as the CookieHandler default in onCreate;
     * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    /**
     * Last channel clicked in the list, compared by reference in handleChannelClick to tell a
     * first click from a repeat one.
     */
    private Channel lastChannel;
    private View channelInfo;
    /**
     * True while the channel list overlay is visible; false in full-screen mode, where arrow keys
     * switch channels and digits select a channel by number.
     */
    boolean isListShown = true;
    /**
     * Counts restarts made by PlayerErrorMessageProvider for ordinary errors;
     * onPlaybackStateChanged sets it back to zero once playback is ready.
     */
    int retryCount = 0;

    View include;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Leaves the activity only when the list is already shown and shouldGoBack is true. Otherwise
     * it restores the list overlay, the details text and the scroll position of the current
     * channel. DPAD_CENTER passes false, so it can only reopen the list.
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
     * Extra key for the channel position read in onActivityResult.
     */
    public static final String CHANNEL_POSITION = "ChannelPosition";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_and_channel_home);
        this.playerView = findViewById(R.id.player_view);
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



        ConstraintLayout clChannelsHolder = findViewById(R.id.cl_channels_holder);
        this.repo = AppRepository.getInstance(this);
        LocalHelper.setLocal(repo.getLanguage(), this);
        manager = getSupportFragmentManager();
        viewModel = new ChannelViewModel(this);
        // The extras bundle and its category_id are required here: categoryId is later compared
        // with equals and shown as the header.
        categoryId = getIntent().getExtras().getString("category_id");
        Log.d("TAG@@@", "onCreate: "+categoryId);
        names = getIntent().getExtras().getString("name");
        header = findViewById(R.id.text_category_header);
        // Category names load in the background and arrive on the main thread; setCategoryList
        // prepends the fixed entries and finds this category's index.
        disposable = viewModel.getCategoryList(SplashActivity.codeActive(this), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setCategoryList, this::handleCategoryError);

        if (repo.getUUID() != null)
            repo.getUUID();
        else {
            // A random UUID is stored only when the repository has none yet, so it stays the same
            // across later launches.
            repo.setUUID(UUID.randomUUID().toString());
        }
        // Radio list request; a failure shows the same category error toast as the category
        // request.
        disposable = viewModel.getRadioList(SplashActivity.codeActive(this), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setFeaturesList, this::handleCategoryError);

        // Every two minutes, starting two minutes after creation, the current channel's name is
        // sent to checkToken. The map runs on the main thread, where currentChannel is written,
        // and yields a Single that is subscribed inside the outer subscriber; a false status
        // removes the stored code and restarts the app at LoginActivity.
        disposable = Observable.interval(2, TimeUnit.MINUTES, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(aLong -> viewModel.checkToken(currentChannel.getName())
                        .observeOn(Schedulers.io())
                        .onErrorResumeNext(throwable -> {
                            // Only a 404 gets an extra log line; every error is passed on
                            // unchanged to the inner error callback, which logs it.
                            if (throwable instanceof HttpException) {
                                HttpException httpException = (HttpException) throwable;
                                if (httpException.code() == 404) {
                                    Log.d("fenvirix", "HTTP 404 error occurred: " + httpException.message());
                                }
                            }
                            return Single.error(throwable); // Re-emit the error
                        })
                )
                .subscribe(response -> {
                    response
                            .subscribe(
                                    checkCodeResponse -> {
                                        if (!checkCodeResponse.isStatus()) {
                                            viewModel.removeCode();
                                            Intent intent = new Intent(this, LoginActivity.class);
                                            // CLEAR_TASK together with NEW_TASK removes this
                                            // screen and the rest of the task, so back cannot
                                            // return to the channels after the token is rejected.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    },
                                    error -> {
                                        Log.e("fenvirix", "Error occurred: " + error.getMessage());
                                    }
                            );
                }, error -> {
                    Log.e("fenvirix", "Error occurred: " + error.getMessage());
                });

        // The category id itself is shown as the header text.
        header.setText(categoryId);
        // The logo view is visible only for the Radio category; playChannel loads each channel's
        // logo into it either way.
        if (categoryId.equals("Radio"))
            logoimageView.setVisibility(View.VISIBLE);
        else
            logoimageView.setVisibility(View.GONE);
        // A channel passed in the intent counts only when a position extra is also present; its id
        // reaches the fragment through showFragment, which is why this runs before that call.
        if (getIntent().hasExtra("Channel") && getIntent().hasExtra("position")) {
            Channel channel = (Channel) getIntent().getSerializableExtra("Channel");
            channelId = channel.getId();
        }



        showFragment();
        // CookieHandler's default is global to the process, so it is set only when another handler
        // is installed; HttpURLConnection-based loads such as DefaultHttpDataSource then use this
        // store.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        playerView.setErrorMessageProvider(new ErrorMessageProvider<PlaybackException>() {
            @Override
            public Pair<Integer, String> getErrorMessage(@NonNull PlaybackException throwable) {
                String errorMessage = getString(R.string.error_generic);
                if(!throwable.getMessage().isEmpty())
                    errorMessage=throwable.getMessage();

                return Pair.create(0, errorMessage);
            }
        });

        // The view asks this provider for the text of each playback error; as described on the
        // class, that call can also restart the channel.
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        // Default track selection parameters, kept for the DefaultTrackSelector that
        // initializePlayer builds.
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
        // onDisconnect only raises a flag; the next onConnect uses it so a reconnect restarts
        // playback once and then clears the flag.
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

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop, so it keeps playing while visible
        // in multi-window; at 23 and below it lives from onResume to onPause.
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
        // On API 23 and below this is where the player is created; initializePlayer returns
        // without change when one already exists.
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
        // The released player is set to null, so initializePlayer builds a new one and replays
        // currentChannel when the screen returns.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

/**
 * Hides the channel info panel; full-screen switches and other keys in full screen call it.
 */
public void showChannelDetails(Channel channel) {
    channelInfo.setVisibility(View.GONE);
}
/**
 * Nulls the player and its helpers after release; a null player is what initializePlayer and the
 * onResume check test for, and playChannel callers release first because it always builds a new
 * player.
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
     * Shows the first channel's title as the header and plays it; the list must not be empty,
     * since get(0) throws otherwise.
     */
    private void setParticularList(List<Channel> channels) {
        header.setText(channels.get(0).getTitle());
        playChannel(Uri.parse(channels.get(0).getUrl()));
    }

    /**
     * The three fixed entries come first, so a server category at index 0 lands at index 3;
     * showFragment builds its fragment list with the same three leading entries.
     */
    private void setCategoryList(List<String> categories) {
        List<String> categoryList = new ArrayList<>();
        categoryList.add(getString(R.string.search));
        categoryList.add(getString(R.string.channel_category_all));
        categoryList.add(getString(R.string.channel_category_favorites));
        categoryList.addAll(categories);


        this.categoryList = categoryList;
        currentPosition = categoryList.indexOf(categoryId);

    }



    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * String.valueOf turns a null message into the text null, so the second log call always gets a
     * string.
     */
    private void handleCategoryError(Throwable error) {
        Log.e(TAG, "Category List error");
        Log.e(TAG, String.valueOf(error.getMessage()));
        Toast.makeText(this, R.string.message_category_failure,
                Toast.LENGTH_SHORT).show();
    }


    /**
     * A click on a channel other than the last one plays it in the preview while the list stays
     * up. A second click on the same channel object goes full screen: it records the position,
     * copies the fragment's list for key switching, hides the list and details, and restarts
     * playback only if the player is idle, as after an error stopped it.
     */
    @Override
    public void handleChannelClick(Channel channel, int position) {

        Uri uri = Uri.parse(channel.getUrl());
        currentChannel = channel;
        clickCounter = 1;
        // Reference comparison: an equal channel taken from a reloaded list is a different object
        // and counts as a first click.
        if (lastChannel != channel) {
            lastChannel = channel;
            clickCounter = 0;
            releasePlayer();
            playChannel(uri);
        } else {
            clickCounter = clickCounter + 1;
            currentChannelPosition = position;
            channelList = frag.getChannelList();
            isListShown = false;
         details.setVisibility(View.GONE);
          clChannelsHolder.setVisibility(View.GONE);
        if (player.getPlaybackState()== Player.STATE_IDLE) {
            releasePlayer();
            playChannel(uri);
        }
        }
    }

    @Override
    public void handleChannelLongClick(Channel channel) {
        // A long click removes the channel in the favorites category and adds it to favorites in
        // any other category. The category chosen in the side list is in Util.SELECTED_CATEGORY.
        if (getString(R.string.favorites).equals(com.fenvirix.app.util.Util.SELECTED_CATEGORY)) {
            viewModel.unfavoriteChannel(channel);
            frag.loadFavoriteList();
            Toast.makeText(this, R.string.message_unfavorite_success,
                    Toast.LENGTH_SHORT).show();
        } else {
            viewModel.insertChannelFavorite(channel);
            Toast.makeText(this, R.string.message_favorite_success,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call builds a new ChannelListFragment and replaces whatever is in the container,
     * passing category_id, channel_id and the category list. Example: an intent list of two
     * categories gives five entries, search, all and favorites, then those two.
     */
    private void showFragment() {

        Bundle bundle = new Bundle();
        bundle.putString("category_id", categoryId);
        bundle.putString("channel_id", channelId);
        ArrayList<String> categoriesList = new ArrayList<>();
        categoriesList.add(getString(R.string.search));
        categoriesList.add(getString(R.string.channel_category_all));
        categoriesList.add(getString(R.string.channel_category_favorites));
        if (getIntent() != null) {
            ArrayList<String> intentCategoryList = getIntent().getStringArrayListExtra("category_list");
            if (intentCategoryList != null) // Ensure the intent category list is not null
                categoriesList.addAll(intentCategoryList);
        } // Safely add intent category list if available

        bundle.putStringArrayList("category_list", categoriesList);
        frag = new ChannelListFragment();
        frag.setArguments(bundle);
        manager.beginTransaction()
                .replace(R.id.fragment_channel_list, frag, "fragment_channels")
                .commit();
    }

    /**
     * Builds a new player on every call, so callers release the old one first; currentChannel must
     * already be set because its logo is loaded at the end.
     */
    private void playChannel(Uri uri) {
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setLiveTargetOffsetMs(5000))
                .build();

        Log.d("PlaybackLog", "playChannel: "+uri.toString());


        playerView.setPlayer(player);
        // Both source types load over HTTP with the user agent from the app_agent string.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent(getString(R.string.app_agent));

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                        .build())
                .build();

        BaseMediaSource mediaSource;
        // With no extension override the type comes from the URI path: a path ending in .m3u8 is
        // HLS, while any other type, DASH and smooth streaming included, falls through to a
        // progressive source.
        int type = Util.inferContentType(uri, null);
        switch (type) {
            case C.TYPE_HLS: {
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
                // Chunkless preparation lets HLS prepare from the playlist data without first
                // downloading a segment, when the playlist describes the streams fully.
                mediaSource = factory.setAllowChunklessPreparation(true).createMediaSource(mediaItem);
                break;
            }
            default: {
                ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                factory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
                mediaSource = factory.createMediaSource(mediaItem);
                break;
            }
        }

        // Each new player gets its own listener, since the previous one went with the released
        // player.
        player.addListener(new PlayerEventListener());
        player.setMediaSource(mediaSource);
        player.prepare();

        // Playback starts as soon as preparation finishes.
        player.setPlayWhenReady(true);
        Glide.with(this)
                .load(currentChannel.getLogoLink())
                .into(logoimageView);


    }

    /**
     * Attached to each player built here; it recovers from falling behind the live window and
     * warns about tracks that cannot play.
     */
    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlayerError(@NonNull PlaybackException e) {
            // Falling behind the live window means playback left the stream's available range;
            // seeking to the default position jumps to the live edge and prepare starts loading
            // again.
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

            // isTypeSupportedOrEmpty is false only when tracks of that type exist and none can be
            // played, so a stream with no video track shows no warning.
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_VIDEO)) {
                showToast(R.string.error_unsupported_video);
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_AUDIO)) {
                showToast(R.string.error_unsupported_audio);
            }

        }
    }
    /**
     * Plays the channel at the returned position from the fragment's current list; a missing
     * position extra selects index 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {



            currentChannelPosition = data.getExtras().getInt(CHANNEL_POSITION, 0);
            currentChannel = frag.getChannelList().get(currentChannelPosition);
            releasePlayer();
            playChannel(Uri.parse(currentChannel.getUrl()));

        }

    }

    /**
     * Wraps focus in the channel list: up on the first item goes to the search box when it is
     * visible, else to the last item, and down on the last item goes to the first. Other keys and
     * positions go to default handling, as does any exception.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (frag == null || frag.channelRecycler == null || frag.adapter == null) {
                return super.onKeyDown(keyCode, event);
            }
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Check if we're on first item
                View focused = frag.channelRecycler.getFocusedChild();
                if (focused != null) {
                    int pos = frag.channelRecycler.getChildAdapterPosition(focused);
                    if (pos == 0) {
                        // Move to the search box if it is shown
                        if (frag.etSearch != null && frag.etSearch.getVisibility() == android.view.View.VISIBLE) {
                            frag.etSearch.requestFocus();
                            return true;
                        }
                        // Focus last item
                        int last = frag.adapter.getItemCount() - 1;
                        if (last >= 0) {
                            frag.channelRecycler.scrollToPosition(last);
                            // Scrolling first and focusing 100 ms later gives the recycler time to
                            // lay out the far item; before then findViewByPosition can return
                            // null, which the check skips.
                            frag.channelRecycler.postDelayed(() -> {
                                View v = frag.channelRecycler.getLayoutManager().findViewByPosition(last);
                                if (v != null) v.requestFocus();
                            }, 100);
                            return true;
                        }
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Check if we're on last item
                View focused = frag.channelRecycler.getFocusedChild();
                if (focused != null) {
                    int pos = frag.channelRecycler.getChildAdapterPosition(focused);
                    int last = frag.adapter.getItemCount() - 1;
                    if (pos == last && last >= 0) {
                        // To first item
                        frag.channelRecycler.scrollToPosition(0);
                        frag.channelRecycler.postDelayed(() -> {
                            // After the scroll to the top, child 0 is the view for position 0.
                            View v = frag.channelRecycler.getChildAt(0);
                            if (v != null) v.requestFocus();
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

    private boolean isNumberModeOn = false;


    /**
     * Handles remote keys on release. In list mode page keys jump ten channels and arrow keys
     * track the focused position; in full screen arrow keys switch channels, digits build a
     * channel number and confirm keys play it. Cases that return true skip super.onKeyUp, the rest
     * fall through to it, and any exception is swallowed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_UNKNOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (isListShown) {
                        // Example: with 45 channels at position 38 the sum is 48, which is at
                        // least 45, so the position clamps to the last index, 44.
                        if ((currentChannelPosition + 10) >= frag.getItemCount())
                            currentChannelPosition = frag.getItemCount() - 1;
                        else
                            currentChannelPosition = currentChannelPosition + 10;
                        frag.smoothScrollTo(currentChannelPosition);
                    }

                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (isListShown) {
                        // Example: position 7 is below 10, so it clamps to 0; position 23 moves to
                        // 13.
                        if (currentChannelPosition >= 10)
                            currentChannelPosition = currentChannelPosition - 10;
                        else
                            currentChannelPosition = 0;
                        frag.smoothScrollTo(currentChannelPosition);
                    }

                    break;
                case KeyEvent.KEYCODE_0:
                    // A leading zero does not start number mode
                    if (isNumberModeOn) {
                        // Digits are appended as characters, so 1 then 0 gives the text 10.
                        number = number + ((char) event.getUnicodeChar());
                        tvChannelNumberToSelect.setText(number);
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
                    // Digits only count in full screen; the first one turns number mode on and
                    // replaces any earlier text.
                    if (!isListShown) {
                        if (isNumberModeOn) {
                            number = number + ((char) event.getUnicodeChar());
                        } else {
                            isNumberModeOn = true;
                            number = String.valueOf(((char) event.getUnicodeChar()));
                        }
                        tvChannelNumberToSelect.setText(number);
                    }

                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!isListShown) {
                        releasePlayer();
                        if (currentChannelPosition > 0) {
                            currentChannelPosition = currentChannelPosition - 1;
                        } else {
                            // Down goes to the previous index and wraps: with 5 channels, position
                            // 0 goes to 4.
                            currentChannelPosition = channelList.size() - 1;
                        }
                        currentChannel = channelList.get(currentChannelPosition);
                        // lastChannel is kept in step so a later click on this channel in the list
                        // counts as a repeat.
                        lastChannel = currentChannel;
                        playChannel(Uri.parse(currentChannel.getUrl()));
                        showChannelDetails(currentChannel);
                    } else if (currentChannelPosition < frag.getItemCount() - 1) {
                        currentChannelPosition = currentChannelPosition + 1;
                    }

                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!isListShown) {
                        releasePlayer();
                        if (currentChannelPosition < (channelList.size() - 1)) {
                            currentChannelPosition = currentChannelPosition + 1;
                        } else {
                            // Up goes to the next index and wraps: with 5 channels, position 4
                            // goes to 0.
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
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (isNumberModeOn) {
                        // The typed number is one-based: 12 needs at least 12 channels and plays
                        // index 11; a larger number clears the entry and shows a toast.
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
                        // Without a number, center reopens the list and never leaves the screen.
                        onBackPressed(false);
                    }
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    if (isNumberModeOn) {
                        isNumberModeOn = false;
                        number = "";
                        tvChannelNumberToSelect.setText("");
                    } else {
                        // Back first cancels a number being typed; otherwise onBackPressed(true)
                        // leaves only when the list is already up, and else reopens it.
                        onBackPressed(true);
                    }

                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (!isListShown) {
                        if (isNumberModeOn) {
                            // Same one-based check as the center key: with 8 channels, 9 is
                            // rejected and 8 plays index 7.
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
                            // Without a number, these keys toggle between pause and play on the
                            // current player.
                            if (player.isPlaying())
                                player.pause();
                            else
                                player.play();
                        }
                    }
                    break;
                default:
                    // Any other key in full screen keeps the info panel hidden through
                    // showChannelDetails.
                    if (!isListShown) {

                        showChannelDetails(currentChannel);
                    }

                    break;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }



    /**
     * Returns the application's HttpDataSource factory.
     *
     * @return The HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        ShowTvApp application = (ShowTvApp) getApplication();
        return application.getHttpDataSourceFactory();
    }

    /**
     * Creates a player only when none exists, so the paired onStart and onResume calls never build
     * two. Media is attached later by playChannel; back from the background, the channel that
     * was playing is started again.
     */
    private void initializePlayer() {
            // When a channel was playing before the stop, playChannel builds the player and starts
            // that channel again, and the next block is skipped.
            if (player == null && currentChannel != null) {
                playChannel(Uri.parse(currentChannel.getUrl()));
            }
            // With no channel yet, an empty player with an event logger is attached to the view; a
            // later channel click releases it before playChannel builds the next one.
            if (player == null) {
                AdaptiveTrackSelection.Factory trackSelectionFactory;
                trackSelectionFactory = new AdaptiveTrackSelection.Factory();

                ((ShowTvApp) getApplication()).buildRenderersFactory();

                trackSelector = new DefaultTrackSelector(/* context= */ this, trackSelectionFactory);
                trackSelector.setParameters(trackSelectorParameters);
                lastSeenTrackGroupArray = null;


                player =
                        new ExoPlayer.Builder(this)
                                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setLiveTargetOffsetMs(5000))
                                .build();
                player.addListener(new PlayerEventListener());
                player.setPlayWhenReady(true);
                // Provides instrumentation for the player for debugging.
                eventLogger = new EventLogger(trackSelector);
                player.addAnalyticsListener(eventLogger);
                playerView.setPlayer(player);

            }

    }


    /**
     * Walks the cause chain of a source error and answers true when any cause is a
     * BehindLiveWindowException; renderer and other error types answer false at once.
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
     * Clears the shared SELECTED_CATEGORY so a later screen does not see this one's choice, then
     * disposes the subscription held in disposable.
     */
    @Override
    public void onDestroy() {
        com.fenvirix.app.util.Util.SELECTED_CATEGORY = null;
        disposable.dispose();
        super.onDestroy();
    }

    /**
     * Switches to the category at currentPosition, shows its name and rebuilds the fragment for
     * it; currentPosition must be a valid index into categoryList.
     */
    private void reloadCategory() {
        categoryId = categoryList.get(currentPosition);
        header.setText(categoryId);
        showFragment();
    }

    private void setFeaturesList(List<Channel> channels) {
    }

    /**
     * Does more than produce text. A behind-live-window error releases the player and restarts the
     * current channel; any other error that is not a decoder failure does so once until the
     * channel plays again (retryCount). Decoder initialization failures only get a specific
     * message and are not retried.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            String errorString = e.getMessage();
            Throwable cause = e.getCause();


            if (retryCount < 0) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));
                retryCount = retryCount + 1;

            } else if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                releasePlayer();
                playChannel(Uri.parse(currentChannel.getUrl()));

            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // No codecInfo means no decoder was chosen: the query failed, a secure decoder was
                // needed, or none handles the MIME type; with codecInfo set, the chosen decoder
                // failed to start and is named.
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
            // The text is the exception's message unless a decoder case replaced it; the view
            // shows it.
            return Pair.create(0, errorString);
        }
    }
}
