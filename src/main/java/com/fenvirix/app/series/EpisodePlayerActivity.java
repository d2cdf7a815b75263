/*
 * Plays one episode out of a list passed in the launching intent, using ExoPlayer, and moves on to
 * later episodes in that list when asked. onCreate reads the intent, wires the on-screen buttons,
 * restores saved state and starts a two-minute token check; that check sends the user to
 * LoginActivity when the server reports a false status. Each onStart requests the episode's
 * subtitle list, and setSubtitleList then builds the media source and prepares the player, seeking
 * or asking through ResumeDialog first. The player itself is created and released by the lifecycle
 * methods, with the SDK level deciding which ones. Viewing progress is written back to
 * localEpisode in onPause and when playback ends.
 */
package com.fenvirix.app.series;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.GoogleLogUtils;
import com.fenvirix.app.LoginActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.ShowTvApp;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.model.CheckCodeResponse;
import com.fenvirix.app.model.Episode;
import com.fenvirix.app.model.Subtitle;
import com.fenvirix.app.model.UpdateEpisodeResponse;
import com.fenvirix.app.player.SubtitleClickListener;
import com.fenvirix.app.player.SubtitleFragment;
import com.fenvirix.app.util.ResumeDialog;
import com.fenvirix.app.util.ResumeDialogListener;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

/**
 * An activity that plays series episodes using {@link ExoPlayer}.
 */
public class EpisodePlayerActivity extends AppCompatActivity implements ResumeDialogListener {




    /**
     * Log tag for most of this class's log lines; some calls pass the same literal directly.
     */
    private final String TAG = "fenvirix";

    private PlayerView playerView;

    private ImageButton subtitleButton;
    /**
     * The click listeners set in onCreate make these two buttons jump by rewind and forward (five
     * minutes) in the current episode; they do not change media items.
     */
    private ImageButton exoNext, exoPrev;

    /**
     * Hidden after a switch and shown again only when an episode ends and a later one exists in
     * episodes.
     */
    Button next;

    /**
     * Subscription to the periodic token check; it is created in onCreate and disposed only in
     * onDestroy.
     */
    private Disposable disposable;
    /**
     * Pending subtitle-list request; it is replaced on each onStart or next-episode click and
     * disposed in onStop.
     */
    private Disposable subtitleDisposable;

    private DataSource.Factory dataSourceFactory;

    private ExoPlayer player;
    /**
     * Last source built by createTopLevelMediaSource; it is kept so the resume dialog callbacks
     * can prepare it later.
     */
    private MediaSource mediaSource;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Reset to null for each new player so that the first Tracks it reports are always checked.
     */
    private Tracks lastSeenTrackInfo;

    /**
     * startWindow equal to C.INDEX_UNSET means there is no saved position. Both fields are filled
     * by updateStartPosition and read back when a media source is prepared.
     */
    private int startWindow;
    private long startPosition;

    private EventLogger eventLogger;

    // Saved instance state keys.

    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    /**
     * These episode keys let a recreated activity return to the episode it was on, which can
     * differ from the intent's episode after next clicks.
     */
    private static final String KEY_EPISODE_ID = "EPISODE.id";
    private static final String KEY_EPISODE_URL = "EPISODE.url";
    private static final String KEY_EPISODE_POSITION = "EPISODE.position";
    private static final String KEY_IS_PAUSED = "isPaused";

    /**
     * One process-wide cookie store, installed as the JVM default in onCreate.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final boolean isSubtitleWorking = true;
    private ArrayList<Episode> episodes;
    private String episodeUrl;
    private String subtitleUrl;
    private Uri episodeUri;
    private Uri subtitleUri;
    private Episode localEpisode;
    private List<Subtitle> subtitleList;

    int episodePosition;
    private int seriesId;
    private int episodeId;
    private String seasonSelected;


    /**
     * Millisecond steps for exoNext and exoPrev: 300000 ms is five minutes.
     */
    long forward = 300000, rewind = 300000;
    /**
     * Ten-second steps given to the player as its seek-back and seek-forward increments, which the
     * controller's rewind and fast-forward buttons use.
     */
    int shortForward = 10000, shortRewind = 10000;

    /**
     * True only while the player is idle or ended, as set in onPlaybackStateChanged; a user pause
     * leaves it false. It gates remote keys and is saved so a rebuilt player starts with
     * play-when-ready set to its negation.
     */
    private boolean isPaused = false;
    private SeriesViewModel viewModel;
    private AppRepository repo;
    private String seriesName;

    /**
     * Every key event first brings up the controller and then follows normal dispatch, so any
     * remote press shows the controls.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        playerView.showController();
        return super.dispatchKeyEvent(event);
    }



    // Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // repo has to be set before initializeNeededData, which reads its token.
        repo = AppRepository.getInstance(this);

        // Also creates viewModel, which the state-restore branch further down needs.
        initializeNeededData();
        dataSourceFactory = buildDataSourceFactory();

        playerView = findViewById(R.id.player_view);

        next = findViewById(R.id.btn_next_eps);
        subtitleButton = findViewById(R.id.exo_display_subtitle);

        exoPrev = findViewById(R.id.exo_prev);
        exoNext = findViewById(R.id.exo_next);
        exoNext.setEnabled(true);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves on only if a later episode exists: with 5 episodes, position 3 goes to 4,
                // while position 4 does nothing.
                if (episodes.size() - 1 > episodePosition) {
                    episodePosition++;
                    // Dropping the saved position keeps the new episode from seeking to the old
                    // one's position and lets setSubtitleList choose between resume, restart and
                    // plain start.
                    clearStartPosition();
                    episodeUrl = episodes.get(episodePosition).getUrl();
                    episodeId = episodes.get(episodePosition).getId();
                    episodeUri = Uri.parse(episodeUrl);
                    localEpisode = viewModel.getEpisode(episodeId);

                    // Reports the view to the server; the response is ignored and any failure is
                    // only logged.
                    viewModel.updateEpisodeView(episodeId, SplashActivity.codeActive(EpisodePlayerActivity.this),
                                    SplashActivity.usCurrentDate(), repo.getToken())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<UpdateEpisodeResponse>() {
                                @Override
                                public void accept(UpdateEpisodeResponse updateEpisodeResponse) throws Exception {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    Log.d("EXCEPTIONS", "accept: " + throwable.getMessage());
                                }
                            });

                    // An episode with no local record is inserted, and the list item then serves
                    // as localEpisode.
                    if (localEpisode == null) {
                        viewModel.insertEpisode(episodes.get(episodePosition));
                        localEpisode = episodes.get(episodePosition);
                    }
                    // The subtitle answer calls setSubtitleList, which is what puts the new
                    // episode's media source into the player.
                    if (episodeUrl != null)
                        subtitleDisposable = viewModel.getSubtitleList(episodeUrl,
                                        SplashActivity.codeActive(EpisodePlayerActivity.this),
                                        SplashActivity.usCurrentDate(), repo.getToken())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((List<Subtitle> subs) -> setSubtitleList(subs), EpisodePlayerActivity.this::handleSubtitleError);
                    // The player is not released here, so this call leaves the existing player in
                    // place and the new source reaches it through setSubtitleList.
                    initializePlayer();
                    next.setVisibility(View.GONE);
                }
            }
        });

        exoPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The jump back is floored at zero: at 400000 ms it seeks to 100000, and at 200000
                // ms it seeks to 0.
                long wind = player.getCurrentPosition();

                if (wind > rewind) {
                    player.seekTo(wind - rewind);
                } else
                    player.seekTo(0);
            }
        });

        exoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long wind = player.getCurrentPosition();
                // Adds five minutes to the current position; the code sets no upper bound.
                player.seekTo(wind + forward);
            }
        });


        // The chooser opens only once a non-empty list has arrived. Picking an entry marks it as
        // selected and rebuilds the player, with releasePlayer saving the position first, and then
        // loads the chosen track at that position.
        subtitleButton.setOnClickListener(view -> {

            if (subtitleList != null && subtitleList.size() > 0) {
                SubtitleFragment subtitleFragment = new SubtitleFragment();
                subtitleFragment.setListener(new SubtitleClickListener() {
                    @Override
                    public void handleSubtitleClick(Subtitle subtitle, int pos) {
                        setSelectedSubtitle(pos);
                        releasePlayer();
                        initializePlayer();
                        playChoosenSubtitle(subtitle);
                    }

                });
                subtitleFragment.setSubtitleList(subtitleList);
                subtitleFragment.show(getSupportFragmentManager(), "fragment_subtitle");
            } else {
                Log.i(TAG, "Subtitle list not found");
            }

        });




        // Installs the shared cookie manager as the default cookie handler unless it is already
        // the default.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {

                // Keeps the controller in whichever state the view reports.
                if (visibility == View.VISIBLE) {
                    playerView.showController();
                } else {
                    playerView.hideController();
                }
            }
        });

        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // The same listener class also supplies the text the view shows for playback errors.
        playerView.setErrorMessageProvider(new PlayerEventListener());
        playerView.requestFocus();


        // The saved values override the episode that initializeNeededData took from the intent,
        // and the URI and local record are reloaded for it.
        if (savedInstanceState != null) {
            trackSelectorParameters = DefaultTrackSelector.Parameters.CREATOR.fromBundle(savedInstanceState.getBundle(KEY_TRACK_SELECTOR_PARAMETERS));
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
            episodeId = savedInstanceState.getInt(KEY_EPISODE_ID);
            episodeUrl = savedInstanceState.getString(KEY_EPISODE_URL);
            episodePosition = savedInstanceState.getInt(KEY_EPISODE_POSITION);
            isPaused = savedInstanceState.getBoolean(KEY_IS_PAUSED);
            episodeUri = Uri.parse(episodeUrl);
            localEpisode = viewModel.getEpisode(episodeId);


        } else {
            // A first launch uses default track selection and no saved position.
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(/* context= */ this).build();
            clearStartPosition();
        }

        // Fires every two minutes, with the first tick two minutes after creation. Each tick maps
        // on the main thread to a token-check Single for seriesName. A 404 is logged, and every
        // error is passed on so the inner subscriber logs it too.
        Observable<Single<CheckCodeResponse>> checkTokenSourceObservable = Observable.interval(2, TimeUnit.MINUTES, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(interval ->
                        viewModel.checkToken(seriesName)
                                .observeOn(Schedulers.io())
                                .onErrorResumeNext(throwable -> {
                                    if (throwable instanceof HttpException) {
                                        HttpException httpException = (HttpException) throwable;
                                        if (httpException.code() == 404) {
                                            Log.d("fenvirix", "HTTP 404 error occurred: " + httpException.message());
                                        }
                                    }
                                    return Single.error(throwable);
                                }));


        // Subscribe to the observable to handle the HTTP requests
        disposable = checkTokenSourceObservable.subscribe(
                checkTokenSource -> checkTokenSource.subscribe(
                        response -> {


                            // A true status only logs whether a token came back. A false status
                            // removes the stored code and opens LoginActivity in a cleared task,
                            // which removes this activity's task.
                            if (response.isStatus()) {

                                if (response.getToken() != null)
                                    Log.e("fenvirix", "onCreate: EpisodePlayerActivity: Token: present");
                                else
                                    Log.e("fenvirix", "onCreate: EpisodePlayerActivity: Token: null");
                            } else {

                                viewModel.removeCode();

                                Intent i = new Intent(this, LoginActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        },
                        error -> {

                            Log.e("fenvirix", "Error occurred: " + error.getMessage());
                        }
                ), error -> {

                    Log.e("fenvirix", "Error occurred: " + error.getMessage());
                });
    }

    /**
     * An entry named "Off" builds the source without a subtitle track. Seeking before
     * setMediaSource with resetPosition false keeps the saved position, which releasePlayer stored
     * just before.
     */
    private void playChoosenSubtitle(Subtitle subtitle) {

        if (!subtitle.getName().equals("Off")) {
            mediaSource = createTopLevelMediaSource(subtitle);
        } else
            mediaSource = createTopLevelMediaSource(null);

        boolean haveStartPosition = startWindow != C.INDEX_UNSET;

        if (haveStartPosition)
            player.seekTo(startWindow, startPosition);

        player.setMediaSource(mediaSource, false);
        player.prepare();

    }

    /**
     * Reads the launch extras; episodes must be present and episode_position must index into it.
     * When absent, the ints default to 0.
     */
    private void initializeNeededData() {
        Intent intent = getIntent();
        subtitleUrl = intent.getExtras().getString("movie_subtitle");
        episodes = intent.getParcelableArrayListExtra("episodes");
        seriesId = intent.getIntExtra("series_id", 0);
        seasonSelected = String.valueOf(intent.getIntExtra("season_selected", 0));
        episodePosition = intent.getIntExtra("episode_position", 0);
        episodeUrl = episodes.get(episodePosition).getUrl();
        episodeId = episodes.get(episodePosition).getId();
        episodeUri = Uri.parse(episodeUrl);
        viewModel = new SeriesViewModel(EpisodePlayerActivity.this);
        localEpisode = viewModel.getEpisode(episodeId);

        // The series must exist locally, because its title is read without a null check.
        seriesName = viewModel.getSeries(seriesId).getTitle();

        // Builds the label that the token check sends. For example, title "Show", season 2 and
        // position 0 give "Show S2 E1".
        seriesName = seriesName + " S" + seasonSelected + " E" + (episodePosition + 1);


        // Logs only whether a token exists, never its value.
        GoogleLogUtils.logMSG("EpisodePlayerActivity: " + (repo.getToken() != null ? "token present" : "token null"), "", "", "", "", "");

        // Same fire-and-forget view report as the next button makes; only errors are logged.
        viewModel.updateEpisodeView(episodeId, SplashActivity.codeActive(EpisodePlayerActivity.this),
                        SplashActivity.usCurrentDate(), repo.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UpdateEpisodeResponse>() {
                    @Override
                    public void accept(UpdateEpisodeResponse updateEpisodeResponse) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.d("EXCEPTIONS", "accept: " + throwable.getMessage());
                    }
                });


        // As with the next button, an episode with no local record is inserted and the list item
        // becomes localEpisode.
        if (localEpisode == null) {
            Log.i(TAG, String.format("localEpisode %s not found", episodeId));
            viewModel.insertEpisode(episodes.get(episodePosition));
            localEpisode = episodes.get(episodePosition);
        }
    }

    /**
     * Marks exactly the entry at pos as selected and clears the others; a pos outside the list
     * leaves nothing selected.
     */
    private void setSelectedSubtitle(int pos) {
        for (int i = 0; i < subtitleList.size(); i++) {
            if (i == pos) {
                subtitleList.get(i).setSelected(true);
            } else {
                subtitleList.get(i).setSelected(false);
            }
        }
    }

    /**
     * ResumeDialog callback: seeks to the stored viewed position and then prepares with
     * resetPosition false so the seek holds.
     */
    @Override
    public void onResumeMovie() {
        player.seekTo(localEpisode.getDurationViewed());
        player.prepare(mediaSource, false, false);
    }

    /**
     * ResumeDialog callback: prepares without any seek, leaving the position where the player has
     * it.
     */
    @Override
    public void onStartOver() {
        player.prepare(mediaSource, false, false);
    }

    /**
     * Remote keys map to the visible controls, but while isPaused is true (idle or ended) every
     * handled key except play/pause is consumed and does nothing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Log.d(TAG, "fenvirix onKeyUp: " + keyCode);
        long wind = player.getCurrentPosition();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (!isPaused) {
                    // The menu key opens the subtitle chooser through the button's own listener.
                    subtitleButton.performClick();
                }

                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!isPaused) {

                    // The controller's fast-forward button seeks by shortForward, ten seconds.
                    playerView.findViewById(R.id.exo_ffwd).requestFocus();
                    playerView.findViewById(R.id.exo_ffwd).performClick();
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (!isPaused) {
                    // Up and media-next use exoNext, so they jump five minutes forward.
                    exoNext.requestFocus();
                    exoNext.performClick();
                }

                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Toggles playback: a playing player pauses and a paused one plays. isPaused is no
                // guide, since a paused player stays READY.
                player.setPlayWhenReady(!player.getPlayWhenReady());

                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (!isPaused) {
                    // Down and media-previous use exoPrev, so they jump five minutes back, floored
                    // at zero.
                    exoPrev.requestFocus();
                    exoPrev.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (!isPaused) {
                    // The controller's rewind button seeks back by shortRewind, ten seconds.
                    playerView.findViewById(R.id.exo_rew).requestFocus();
                    playerView.findViewById(R.id.exo_rew).performClick();
                }

                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The subtitle list is requested on every start. Its answer runs on the main thread and uses
     * player, which initializePlayer creates here above SDK 23 and in onResume otherwise.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (episodeUrl != null)
            subtitleDisposable = viewModel.getSubtitleList(episodeUrl,
                            SplashActivity.codeActive(this),
                            SplashActivity.usCurrentDate(), repo.getToken())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setSubtitleList, this::handleSubtitleError);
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
        // The player == null check also covers newer SDKs when the player was released without a
        // matching onStart.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        // Saves progress before anything else, so the player must still exist; on SDK 23 and lower
        // it is released right after.
        localEpisode.setDurationViewed(player.getCurrentPosition());
        localEpisode.setTotalDuration(player.getContentDuration());
        viewModel.updateEpisode(localEpisode);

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
        // A subtitle answer after this would prepare a released player; onStart asks again.
        if (subtitleDisposable != null)
            subtitleDisposable.dispose();
        // Above SDK 23 the player lives from onStart to onStop.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    // Internal methods
    private void releasePlayer() {
        if (player != null) {
            updateStartPosition();

            player.release();
            player = null;
            trackSelector = null;

            eventLogger = null;
        }
    }

    private void updateStartPosition() {
        if (player != null) {
            startWindow = player.getCurrentWindowIndex();
            // Negative positions are clamped to 0.
            startPosition = Math.max(0, player.getContentPosition());

        }
    }

    /**
     * Marks that no position is saved, so the next prepare does not seek.
     */
    private void clearStartPosition() {

        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Returns the application's HttpDataSource factory.
     *
     * @return The application's HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory() {

        // Shared factory kept by the application class.
        return ((ShowTvApp) getApplication()).getHttpDataSourceFactory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes the position from a live player; if the player was already released, the
        // values saved by releasePlayer are kept.
        updateStartPosition();
        outState.putBundle(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters.toBundle());
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);

        outState.putInt(KEY_EPISODE_ID, episodeId);
        outState.putString(KEY_EPISODE_URL, episodeUrl);
        outState.putInt(KEY_EPISODE_POSITION, episodePosition);
        outState.putBoolean(KEY_IS_PAUSED, isPaused);


    }

    // Internal methods

    private void initializePlayer() {
        if (player == null) {

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            RenderersFactory renderersFactory = ((ShowTvApp) getApplication()).buildRenderersFactory();
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackInfo = null;
            // The seek increments set here are the ten-second steps used by the controller's
            // fast-forward and rewind.
            player = new ExoPlayer.Builder(/* context= */ this, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setSeekBackIncrementMs(shortRewind)
                    .setSeekForwardIncrementMs(shortForward)

                    .build();

            player.addListener(new PlayerEventListener());

            // Starts paused if the last state seen was idle or ended.
            player.setPlayWhenReady(!isPaused);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);

            playerView.setPlayer(player);

        }

    }

    /**
     * True only when the error code says behind-live-window and a BehindLiveWindowException
     * appears somewhere in the cause chain.
     */
    private boolean isBehindLiveWindow(PlaybackException e) {
        if (e.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return false;
        }
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Wraps the episode's single leaf source in a concatenating source. With a subtitle, the leaf
     * is merged with a side-loaded WebVTT source flagged as the default text track, and
     * subtitleUri records its address.
     */
    private MediaSource createTopLevelMediaSource(Subtitle selectedSub) {
        MediaSource[] mediaSources = new MediaSource[1];
        mediaSources[0] = createLeafMediaSource(episodeUri);
        if (selectedSub != null) {
            subtitleUri = Uri.parse(selectedSub.getUrl());

            MediaItem.SubtitleConfiguration subtitle =
                    new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                            .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage("ar")
                            .build();
            MediaSource subSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(subtitle, C.TIME_UNSET);

            mediaSources[0] = new MergingMediaSource(mediaSources[0], subSource);
        }
        return new ConcatenatingMediaSource(mediaSources);


    }

    /**
     * A failed request counts as an empty list, so playback still starts, just without subtitles.
     */
    private void handleSubtitleError(Throwable throwable) {
        setSubtitleList(new ArrayList<>());
    }

    /**
     * Inserts an "Off" entry at index 0 so the server's first subtitle moves to index 1 and is
     * selected and loaded. For example, [A, B] becomes [Off, A, B] with A on. subs and
     * subtitleList are the same list. A saved position seeks and prepares. Unfinished viewing asks
     * through ResumeDialog, whose callbacks prepare. An ended episode is reset and started over,
     * and any other case simply prepares.
     */
    private void setSubtitleList(List<Subtitle> subs) {
        subtitleList = subs;
        if (subtitleList.size() > 0) {
            subtitleList.add(0, new Subtitle("Off", null, false));
            subs.get(1).setSelected(true);
            mediaSource = createTopLevelMediaSource(subs.get(1));

            boolean haveStartPosition = startWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(startWindow, startPosition);
                // The second argument is false here, so the seek just made is kept.
                player.prepare(mediaSource, !haveStartPosition, false);
            } else if (localEpisode.getDurationViewed() > 0 && !localEpisode.isEnded()) {
                ResumeDialog dialog = new ResumeDialog();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "fragment_resume");

            } else if (localEpisode.isEnded()) {
                // Clearing the ended flag lets the next exit record progress normally, and the
                // episode restarts from the beginning.
                localEpisode.setEnded(false);

                viewModel.updateEpisode(localEpisode);
                player.prepare(mediaSource, !haveStartPosition, false);

            } else {
                player.prepare(mediaSource, !haveStartPosition, false);

            }
        } else {
            // Same decision tree as above, but with no subtitle track.
            mediaSource = createTopLevelMediaSource(null);

            boolean haveStartPosition = startWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(startWindow, startPosition);
                player.prepare(mediaSource, !haveStartPosition, false);
            } else if (localEpisode.getDurationViewed() > 0 && !localEpisode.isEnded()) {
                ResumeDialog dialog = new ResumeDialog();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "fragment_resume");

            } else if (localEpisode.isEnded()) {
                localEpisode.setEnded(false);

                viewModel.updateEpisode(localEpisode);
                player.prepare(mediaSource, !haveStartPosition, false);

            } else {
                player.prepare(mediaSource, !haveStartPosition, false);

            }

        }
    }


    /**
     * Returns the application's DataSource factory.
     *
     * @return The application's DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory() {
        // Shared factory kept by the application class; every media source in this activity uses
        // it.
        return ((ShowTvApp) getApplication()).getDataSourceFactory();
    }

    // User controls


    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }


    /**
     * Picks the source type from the URI via Util.inferContentType, giving DASH, SmoothStreaming,
     * HLS or progressive, each with the dummy DRM manager; any other type throws.
     */
    private MediaSource createLeafMediaSource(Uri uri) {

        int type = Util.inferContentType(uri, null);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(unused -> DrmSessionManager.getDummyDrmSessionManager())
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(unused -> DrmSessionManager.getDummyDrmSessionManager())
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(unused -> DrmSessionManager.getDummyDrmSessionManager())
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(unused -> DrmSessionManager.getDummyDrmSessionManager())
                        .createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // disposable is set in onCreate, so the token timer stops only when the activity is
        // destroyed.
        disposable.dispose();
        super.onDestroy();
    }


    // Internal classes.


    private class PlayerEventListener implements Player.Listener, ErrorMessageProvider<PlaybackException> {

        /**
         * Idle or ended lets the screen sleep and sets isPaused. Any other state keeps the screen
         * on, hides the controller and clears isPaused.
         */
        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {

                // On the ended state the episode is marked ended with its final position and
                // length, and the next button appears only if a later episode exists.
                if (playbackState == Player.STATE_ENDED) {
                    localEpisode.setEnded(true);
                    localEpisode.setDurationViewed(player.getCurrentPosition());
                    localEpisode.setTotalDuration(player.getContentDuration());
                    viewModel.updateEpisode(localEpisode);
                    playerView.showController();
                    if (episodes.size() - 1 > episodePosition) {
                        next.setVisibility(View.VISIBLE);
                        next.requestFocus();

                    }
                }

                isPaused = true;
                playerView.setKeepScreenOn(false);
            } else {
                playerView.setKeepScreenOn(true);
                playerView.hideController();

                isPaused = false;

            }

        }

        @Override
        public void onPlayerError(final PlaybackException e) {

            // Only a behind-live-window error clears the saved start position; any other error
            // shows the controller, where the view displays the text from getErrorMessage.
            if (isBehindLiveWindow(e)) {
                clearStartPosition();
                initializePlayer();
            } else {
                playerView.showController();
            }
        }

        // Warns once per new track info when video or audio tracks are unsupported.
        @Override
        public void onTracksChanged(Tracks tracksInfo) {
            // Compared by identity, so each new Tracks object is checked once.
            if (tracksInfo != lastSeenTrackInfo) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {


                    // Video and audio are checked separately, so both toasts can appear for the
                    // same tracks.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_audio);
                    }
                }
                lastSeenTrackInfo = tracksInfo;
            }
        }


        // ErrorMessageProvider

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            // Uses the exception's own message whenever it is non-empty, falling back to the
            // generic string.
            String errorString = getString(R.string.error_generic);

            if (!e.getMessage().isEmpty()) {
                errorString = e.getMessage();
            }
            return Pair.create(0, errorString);
        }
    }

}
