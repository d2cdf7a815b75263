/*
 * Plays one movie stream with ExoPlayer on a key-driven screen, with an optional WebVTT subtitle
 * track merged in. onCreate reads the intent extras, wires the seek and subtitle buttons, reports
 * the view to the server and starts a two-minute token refresh. onStart asks for the subtitle
 * list, and setSubtitleList builds the media source when it arrives, then either prepares the
 * player or shows a resume dialog whose callbacks prepare it. The player is built in
 * initializePlayer and released in onPause or onStop depending on API level; startWindow and
 * startPosition carry the position across each release. onPause also writes the watched position
 * into the local movie record, which the resume decision reads on the next launch.
 */
package com.fenvirix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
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
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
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
import com.google.gson.Gson;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.model.Movie;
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
 * As the ResumeDialogListener, this activity receives onResumeMovie or onStartOver from the dialog
 * that setSubtitleList shows, and each of these prepares the player.
 */
public class PlayerActivity extends AppCompatActivity implements ResumeDialogListener {


    private final String TAG = "fenvirix";
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_MOVIE_ID = "movie.id";
    private static final String KEY_MOVIE_URL = "movie.url";
    private static final String KEY_IS_PAUSED = "isPaused";
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    /**
     * Values are in milliseconds. forward and rewind are five minutes, used by the exoNext and
     * exoPrev click handlers. shortForward and shortRewind are ten seconds, passed to the player
     * builder as its own seek-forward and seek-back increments.
     */
    long forward = 300000,rewind = 300000;
    int shortForward = 10000,shortRewind = 10000;
    /**
     * Set by PlayerEventListener to true in IDLE or ENDED and to false otherwise. It gates the key
     * mapping in onKeyUp, sets playWhenReady for each new player and is kept in the saved state.
     */
    private boolean isPaused = false;
    private boolean isSubtitleWorking = true;

    static {
        // Accepts cookies only from the server that sent them. onCreate installs it as the
        // process-wide default handler.
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private DataSource.Factory dataSourceFactory;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Reset to null for every new player so that the first track update on that player runs the
     * support check in onTracksChanged.
     */
    private Tracks lastSeenTrackInfo;
    /**
     * Holds the token-refresh interval from onCreate; onDestroy disposes it.
     */
    private Disposable disposable;
    private PlayerView playerView;
    private EventLogger eventLogger;
    /**
     * The most recent top-level source built here. The resume callbacks and onResume set it on the
     * player again, so it must be built before they run.
     */
    private MediaSource mediaSource;

    private ImageButton subtitleButton,exoNext,exoPrev;
    private List<Subtitle> subtitleList;

    private Uri movieUri;
    private Uri subtitleUri;
    /**
     * C.INDEX_UNSET means no saved position. updateStartPosition fills both fields from the live
     * player, and clearStartPosition resets them.
     */
    private int startWindow;
    private long startPosition;

    private Movie localMovie;
    private AppRepository repo;
    private String subtitleUrl;
    private String movieUrl;
    private String movieId;
    private MovieViewModel viewModel;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event first shows the controller, so the controls appear on any remote press;
        // the event then goes on to normal dispatch and reaches onKeyUp.
        playerView.showController();
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        GoogleLogUtils.logMSG("Player onCreate: ","","","","","");

        repo = AppRepository.getInstance(PlayerActivity.this);

        // Must run before anything below that uses viewModel, movieId or localMovie, because it
        // creates the view model and loads the local record.
        initializeNeededData();

        dataSourceFactory = buildDataSourceFactory();
        playerView = findViewById(R.id.player_view);
        subtitleButton = findViewById(R.id.exo_display_subtitle);
        exoPrev = findViewById(R.id.exo_prev);
        exoNext = findViewById(R.id.exo_next);
        exoNext.setEnabled(true);

        exoPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentPosition = player.getCurrentPosition();
                // Steps back five minutes and clamps at the start. From 420000 ms it seeks to
                // 120000; from 200000 ms it seeks to 0, because 200000 is not above 300000.
                if(currentPosition > rewind) {
                    player.seekTo(currentPosition - rewind);
                } else {
                    player.seekTo(0);
                }
            }
        });
        exoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentPosition = player.getCurrentPosition();
                // Adds five minutes to the current position; this handler checks no upper bound.
                player.seekTo(currentPosition + forward);
            }
        });
        subtitleButton.setOnClickListener(view -> {
            if (subtitleList != null && subtitleList.size() > 0) {
                SubtitleFragment fragment = new SubtitleFragment();
                fragment.setListener(new SubtitleClickListener() {
                    @Override
                    public void handleSubtitleClick(Subtitle subtitle, int pos) {
                        // The order matters. releasePlayer saves the old player's position into
                        // startWindow and startPosition, initializePlayer builds a fresh player,
                        // and playChoosenSubtitle seeks that player back to the saved spot with
                        // the new source.
                        setSelectedSubtitle(pos);
                        releasePlayer();
                        initializePlayer();
                        playChoosenSubtitle(subtitle);
                    }
                });
                fragment.setSubtitleList(subtitleList);
                fragment.show(getSupportFragmentManager(), "fragment_subtitle");
            } else {
                // A null or empty list means the subtitles have not arrived yet or none exist, so
                // no dialog opens.
                Log.i(TAG, "Subtitle list not found");
            }
        });

        CookieHandler currentHandler = CookieHandler.getDefault();
        // Replaces the default handler only when it is a different object, so recreating the
        // activity keeps the same shared manager.
        if (currentHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {

                GoogleLogUtils.logMSG("Player onVisibilityChange: ","","","","","");

                // Applies the visibility the controller reports back onto the view, showing it
                // when VISIBLE and hiding it for any other value.
                if(visibility == View.VISIBLE) {
                    playerView.showController();
                }else {
                    playerView.hideController();
                }
            }
        });
        playerView.setErrorMessageProvider(new ErrorMessageProvider<PlaybackException>() {
            @Override
            public Pair<Integer, String> getErrorMessage(PlaybackException throwable) {
                // Falls back to the generic text for every error that is not a decoder
                // initialization failure.
                String errorString = getString(R.string.error_generic);
                Throwable cause = throwable.getCause();

                GoogleLogUtils.logMSG("Player Activity: getErrorMessage: "+throwable.getMessage(),", cause: "+ cause,"","","","");

                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was chosen. The message then says whether
                    // querying decoders failed, whether a secure decoder was needed, or whether no
                    // decoder exists for the MIME type.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        // A decoder was found but could not be created, so the message names that
                        // codec.
                        errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                    }
                }
                // The first value of the pair is always 0; the view shows the string.
                return Pair.create(0, errorString);
            }
        });

        //update movie view
        //update the view when user open the movie page
        viewModel.updateMovieView(
                movieId,
                SplashActivity.codeActive(this),
                SplashActivity.usCurrentDate(),
                repo.getToken()).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UpdateEpisodeResponse>() {
                               @Override
                               public void accept(UpdateEpisodeResponse response) throws Exception {
                                   // A successful view report is only logged as JSON and has no
                                   // effect on playback.
                                   String jsonResponse = new Gson().toJson(response);

                                   GoogleLogUtils.logMSG("Player Activity updateMovieView: "+jsonResponse,"","","","","");
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) {
                                   // A failed view report is only logged, and playback goes on as
                                   // before.
                                   Log.d("EXCEPTIONS", "accept: " + throwable.getMessage());
                                   GoogleLogUtils.logMSG("Player Activity updateMovieView -throwable: "+throwable.getMessage(),"","","","","");
                               }
                           });

        //update token
        disposable = Observable.interval(2, TimeUnit.MINUTES, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(l -> viewModel.checkToken(localMovie.getTitle())
                        .observeOn(Schedulers.io())
                        .onErrorResumeNext(e -> {
                            // A 404 is logged here. Every error is then passed on unchanged
                            // through Single.error, so the inner subscriber's error handler below
                            // also sees it.
                            if (e instanceof HttpException) {
                                HttpException httpException = (HttpException) e;
                                if (httpException.code() == 404) {
                                    Log.d(TAG, "HTTP 404 error occurred: " + httpException.message());

                                    GoogleLogUtils.logMSG("Player Activity HTTP 404 error occurred: "+ httpException.message(),"","","","","");
                                }
                            }
                            return Single.error(e);
                        }))
                .subscribe(single -> single
                        .subscribe(response -> {
                            // Each tick maps to a Single, and that Single is subscribed inside the
                            // outer onNext. A false status ends the session, while a true status
                            // with a token stores the new token.
                            if (response.isStatus()) {
                                if(response.getToken() != null) {
                                    Log.e(TAG, "onCreate: PlayerActivity: Token received");

                                    GoogleLogUtils.logMSG("Player onCreate: Token received" ,"","","","","");

                                    viewModel.setToken(response.getToken());
                                } else {
                                    Log.e(TAG, "onCreate: PlayerActivity: Token: " + "null");

                                    GoogleLogUtils.logMSG("Player onCreate: Token: null " ,"","","","","");
                                }
                            } else {
                                // The server rejected the session. The stored code is removed and
                                // LoginActivity starts with the task cleared, so the back key
                                // cannot return here.
                                viewModel.removeCode();
                                Intent intent1 = new Intent(PlayerActivity.this, LoginActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent1);
                            }
                        }, e -> {
                            // Failures of a single token request are logged only; the interval
                            // keeps ticking.
                            Log.e(TAG, "Error occurred: " + e.getMessage());

                            GoogleLogUtils.logMSG("Player Error occurred: " + e.getMessage(),"","","","","");
                        }), e -> {
                    // Reached only if the interval stream itself fails, which ends the refresh.
                    Log.e(TAG, "Error occurred: " + e.getMessage());

                    GoogleLogUtils.logMSG("Player Error occurred1: " + e.getMessage(),"","","","","");
                });

        // Gives the player view focus so that remote keys reach it from the start.
        playerView.requestFocus();
        if (savedInstanceState != null) {

            GoogleLogUtils.logMSG("Player savedInstanceState not null: ","","","","","");
            // Restoring replaces the intent values that initializeNeededData read, and the movie
            // record is loaded again from the restored id. A restored startWindow means
            // setSubtitleList resumes at that position and skips the dialog.
            trackSelectorParameters = DefaultTrackSelector.Parameters.CREATOR.fromBundle(savedInstanceState.getBundle(KEY_TRACK_SELECTOR_PARAMETERS));
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
            movieId = savedInstanceState.getString(KEY_MOVIE_ID);
            movieUrl = savedInstanceState.getString(KEY_MOVIE_URL);
            isPaused = savedInstanceState.getBoolean(KEY_IS_PAUSED);
            movieUri = Uri.parse(movieUrl);
            localMovie = viewModel.getMovieFromDatabase(Integer.valueOf(movieId));
        } else {
            GoogleLogUtils.logMSG("Player savedInstanceState null: ","","","","","");

            // On a fresh start, default track parameters are used, and clearStartPosition leaves
            // the position unset so that setSubtitleList makes the resume decision.
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(/* context= */ this).build();
            clearStartPosition();
        }
    }

    private void playChoosenSubtitle(Subtitle subtitle) {

        GoogleLogUtils.logMSG("Player playChoosenSubtitle: ","","","","","");

            // "Off" is the entry that setSubtitleList puts at index 0. Only whether a Subtitle
            // object is passed matters to createTopLevelMediaSource, and any other choice adds the
            // one subtitle stream it always uses.
            if (!subtitle.getName().equals("Off")) {
                mediaSource = createTopLevelMediaSource(subtitle);
            } else {
                mediaSource = createTopLevelMediaSource(null);
            }
            // After the release in the click handler, startWindow holds the old player's index, so
            // the seek puts playback back where it was and resetPosition is false. If no position
            // is saved, the source starts from its default position.
            boolean haveStartPosition = startWindow != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(startWindow, startPosition);
            }
            player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
            player.prepare();
    }

    private void initializeNeededData() {
        Intent intent = getIntent();

        // getExtras returns null when the intent has no extras, so the intent must carry movie_url
        // and movie_id. A non-numeric movie_id makes Integer.valueOf throw further down.
        subtitleUrl = intent.getExtras().getString("movie_subtitle");
        movieUrl = intent.getExtras().getString("movie_url");
        movieId = intent.getExtras().getString("movie_id");

        movieUri = Uri.parse(movieUrl);
        // The subtitle address is built from the api_link resource and the movie id, not from the
        // movie_subtitle extra, which is only logged.
        subtitleUri = Uri.parse(getString(R.string.api_link) + "movie/id/" + movieId + "/subtitle-vtt");

        Log.d(TAG, "initializeNeededData: " +movieUrl + " : " + movieUri + " : " + subtitleUrl);

        GoogleLogUtils.logMSG("Player initializeNeededData: " +subtitleUrl,"","","","","");
        viewModel = new MovieViewModel(this);
        localMovie = viewModel.getMovieFromDatabase(Integer.valueOf(movieId));
    }


    /**
     * Marks only the entry at pos as selected. If pos is out of range, no entry stays selected.
     */
    private void setSelectedSubtitle(int pos) {
        GoogleLogUtils.logMSG("Player setSelectedSubtitle: ","","","","","");

        for (int i = 0; i < subtitleList.size(); i++) {
            subtitleList.get(i).setSelected(i == pos);
        }
    }

    /**
     * Every mapped key returns true, so it is consumed. Up or next seeks forward five minutes, and
     * down or previous seeks back five minutes. Right and left press the controller's ffwd and rew
     * buttons, which use the ten-second increments, and menu opens the subtitle dialog. All of
     * these except play/pause do nothing while isPaused is true.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "fenvirix onKeyUp: " + String.valueOf(keyCode));

        GoogleLogUtils.logMSG("Player onKeyUp: "+ keyCode+" : "+player.getCurrentPosition(),"","","","","");

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                if(!isPaused) {
                    exoNext.requestFocus();
                    exoNext.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                if(!isPaused) {
                    exoPrev.requestFocus();
                    exoPrev.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggles play and pause. A paused player stays READY, so isPaused cannot tell.
                player.setPlayWhenReady(!player.getPlayWhenReady());
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if(!isPaused){
                    // These ids are looked up inside the player view, because the ffwd and rew
                    // buttons belong to its controller layout.
                    playerView.findViewById(R.id.exo_ffwd).requestFocus();
                    playerView.findViewById(R.id.exo_ffwd).performClick();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if(!isPaused) {
                    playerView.findViewById(R.id.exo_rew).requestFocus();
                    playerView.findViewById(R.id.exo_rew).performClick();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                if(!isPaused){
                    subtitleButton.performClick();
                }
                return true;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * The subtitle request runs asynchronously and its result calls setSubtitleList, which needs a
     * built player. Above API 23 the player is built in this method and released in onStop; at API
     * 23 and below, onResume builds it and onPause releases it.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (movieUrl != null) {
            // Retrieve subtitles from the ViewModel and update the list
            viewModel.getSubtitleList(movieUrl,
                            SplashActivity.codeActive(PlayerActivity.this),
                            SplashActivity.usCurrentDate(),
                            repo.getToken()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setSubtitleList, this::handleSubtitleError);
        }

        GoogleLogUtils.logMSG("Player initializePlayer: ","","","","","");

        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        GoogleLogUtils.logMSG("Player onSaveInstanceState: ","","","","","");

        updateStartPosition();
        outState.putBundle(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters.toBundle());
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);
        outState.putString(KEY_MOVIE_ID,movieId);
        outState.putString(KEY_MOVIE_URL,movieUrl);
        outState.putBoolean(KEY_IS_PAUSED,isPaused);
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleLogUtils.logMSG("Player onResume: ","","","","","");

        // On newer APIs this branch runs only when onStart left no player.
        if (Util.SDK_INT <= 23 || player == null) {

            GoogleLogUtils.logMSG("Player onResume 23: ","","","","","");

            initializePlayer();
            // Up to API 23 onPause released the player, and the subtitles (which set the source)
            // are fetched only in onStart: the new player takes the source back at its place.
            if (mediaSource != null && startWindow != C.INDEX_UNSET) {
                player.seekTo(startWindow, startPosition);
                player.setMediaSource(mediaSource, /* resetPosition= */ false);
                player.prepare();
            }
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResumeMovie() {

        GoogleLogUtils.logMSG("Player onResumeMovie: ","","","","","");

        player.seekTo(localMovie.getDurationViewed());
        player.setMediaSource(mediaSource, false);
        player.prepare();
    }

    @Override
    public void onStartOver() {

        GoogleLogUtils.logMSG("Player onStartOver: ","","","","","");

        // No seek is made first, so the fresh player starts the source from its beginning.
        player.setMediaSource(mediaSource, false);
        player.prepare();
    }

    @Override
    public void onPause() {
        super.onPause();

        GoogleLogUtils.logMSG("Player onPause: ","","","","","");

        // Each pause stores the current position and content duration on the local record. The
        // position is what the resume dialog and onResumeMovie use next time.
        localMovie.setDurationViewed(player.getCurrentPosition());
        localMovie.setTotalDuration(player.getContentDuration());
        viewModel.setViewedDuration(localMovie);

        if (Util.SDK_INT <= 23) {

            GoogleLogUtils.logMSG("Player onPause 23: ","","","","","");

            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleLogUtils.logMSG("Player onStop: ","","","","","");

        if (Util.SDK_INT > 23) {

            GoogleLogUtils.logMSG("Player onStop 23: ","","","","","");

            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /** Releases the player and its resources. */
    private void releasePlayer() {

        GoogleLogUtils.logMSG("Player releasePlayer: ","","","","","");

        if (player != null) {

            GoogleLogUtils.logMSG("Player releasePlayer not null: ","","","","","");

            // The position must be captured before release, because the next player seeks to it.
            updateStartPosition();

            player.release();
            // Clearing the references lets initializePlayer build a new player on the next call.
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    private void updateStartPosition() {

        GoogleLogUtils.logMSG("Player updateStartPosition: ","","","","","");

        if (player != null) {

            GoogleLogUtils.logMSG("Player updateStartPosition not null: ","","","","","");

            startWindow = player.getCurrentWindowIndex();
            // Negative content positions are clamped to 0 so that the saved value is never below
            // the start.
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    private void updateResumePosition() {


    }

    private void clearStartPosition() {
        // haveStartPosition checks only startWindow, so the unset window alone means "start
        // fresh".
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return ((ShowTvApp) getApplication()).getHttpDataSourceFactory();
    }

    private void initializePlayer() {
        // Does nothing when a player already exists, so calling it twice is harmless.
        if (player == null) {

            GoogleLogUtils.logMSG("Player initializePlayer: ","","","","","");

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            RenderersFactory renderersFactory = ((ShowTvApp) getApplication()).buildRenderersFactory();

            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            // Applies the parameters restored from state, or the defaults from onCreate, to every
            // new selector.
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackInfo = null;

            player = new ExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setSeekBackIncrementMs(shortRewind)
                    .setSeekForwardIncrementMs(shortForward)
                    .build();
            player.addListener(new PlayerEventListener());
            // A player built while isPaused is true starts paused.
            player.setPlayWhenReady(!isPaused);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);

            playerView.setPlayer(player);

        } else {
            GoogleLogUtils.logMSG("Player all ready initializePlayer: ","","","","","");
        }
    }

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // IDLE and ENDED both count as paused and let the screen sleep. ENDED also stores the
            // ended flag and shows the controls.
            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                GoogleLogUtils.logMSG("Player Activity: playbackState: "+ new Gson().toJson(playbackState),"","","","","");
                if(playbackState == Player.STATE_ENDED) {
                    GoogleLogUtils.logMSG("Player Activity: playbackState is truee stats ended: "+new Gson().toJson(playbackState),"","","","","");
                    // setSubtitleList reads this flag on the next launch: it skips the resume
                    // dialog, clears the flag and plays from the start.
                    localMovie.setEnded(true);
                    viewModel.update(localMovie);
                    playerView.showController();
                }
                isPaused = true;
                playerView.setKeepScreenOn(false);
            } else {
                GoogleLogUtils.logMSG("Player Activity: playbackState nottttt stats ended: ","","","","","");
                playerView.setKeepScreenOn(true);
                playerView.hideController();
                isPaused = false;
            }
        }

        @Override
        public void onTracksChanged(Tracks tracksInfo) {

            GoogleLogUtils.logMSG("Player onTracksInfoChanged: ","","","","","");

            // Compared by reference, so each new Tracks object is checked once, with one toast for
            // each unsupported video or audio renderer.
            if (tracksInfo != lastSeenTrackInfo) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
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

        @Override
        public void onPlayerError(PlaybackException error) {
            // For a behind-live-window error the saved position is cleared so that a rebuild
            // starts at the default live position. Any other error only shows the controller,
            // where the error message provider's text appears.
            if (isBehindLiveWindow(error)) {

                GoogleLogUtils.logMSG("Player onPlayerError: "+ error.getMessage(),"","","","","");

                clearStartPosition();
                initializePlayer();
            } else {
                playerView.showController();
            }
        }
    }

    private boolean isBehindLiveWindow(PlaybackException e) {
        // Both conditions are required: the error code must match, and a BehindLiveWindowException
        // must appear somewhere in the cause chain, which is walked to its end.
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

    private MediaSource createTopLevelMediaSource(Subtitle subtitle) {

        GoogleLogUtils.logMSG("PlayerActivity: " + movieUri,"", " ","","","");

        // The movie is the only element. When a subtitle is requested, that element is replaced by
        // a MergingMediaSource so the text track plays in step with the video. The one-item
        // ConcatenatingMediaSource gives window index 0, which is what startWindow refers to.
        MediaSource[] mediaSources = { createLeafMediaSource(movieUri) };

        GoogleLogUtils.logMSG("PlayerActivity  mediaSources[0]: " + mediaSources[0],"", " ","","","");

        if(subtitle != null) {

            GoogleLogUtils.logMSG("PlayerActivity  subtitle " + subtitleUri,"", " ","","","");

            // Build the subtitle MediaSource.
            MediaItem.SubtitleConfiguration subtitleConfig = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage("ar")
                    .build();

            // C.TIME_UNSET leaves the duration of the single text sample unknown to the source.
            MediaSource subtitleMediaSource =
                new SingleSampleMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(subtitleConfig, C.TIME_UNSET);
        mediaSources[0] = new MergingMediaSource(mediaSources[0], subtitleMediaSource);
        }

        return new ConcatenatingMediaSource(mediaSources);
    }

    private void handleSubtitleError(Throwable throwable) {
        // Handle subtitle retrieval error
        setSubtitleList(new ArrayList<>());
    }

    /**
     * "Off" is inserted at index 0, so the first server entry moves to index 1 and becomes the
     * default selection. A server list of [A, B] becomes [Off, A, B] with A selected. A saved
     * position seeks and prepares. Otherwise a watched but unfinished movie shows the resume
     * dialog and waits, an ended movie has its flag cleared and plays from the start, and anything
     * else just plays.
     */
    private void setSubtitleList(List<Subtitle> subtitles) {
        try {
            subtitleList = subtitles;

            if (subtitles != null && !subtitles.isEmpty()) {
                subtitleList.add(0, new Subtitle("Off",null,false));
                subtitles.get(1).setSelected(true);
                mediaSource = createTopLevelMediaSource(subtitles.get(1));
                // In the else branch below, haveStartPosition is false, so resetPosition is true
                // and playback starts from the default position.
                boolean haveStartPosition = startWindow != C.INDEX_UNSET;
                if (haveStartPosition) {
                    player.seekTo(startWindow,startPosition);
                    player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                    player.prepare();
                } else {
                    // With durationViewed at 90000 and ended false, the dialog opens, and the
                    // player stays unprepared until one of its callbacks runs.
                    if(localMovie.getDurationViewed() > 0 && !localMovie.isEnded()) {
                        ResumeDialog dialog = new ResumeDialog();
                        dialog.setListener(this);
                        dialog.show(getSupportFragmentManager(), "fragment_resume");
                    } else if(localMovie.isEnded()) {
                        localMovie.setEnded(false);
                        viewModel.setTheMovieEnded(localMovie);
                        player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                        player.prepare();
                    } else {
                        player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                        player.prepare();
                    }
                }

            } else {
                // A null or empty list takes the same decisions, with no text track merged.
                mediaSource = createTopLevelMediaSource(null);
                boolean haveStartPosition = startWindow != C.INDEX_UNSET;
                if (haveStartPosition) {
                    player.seekTo(startWindow,startPosition);
                    player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                    player.prepare();
                } else {
                    if(localMovie.getDurationViewed() > 0 && !localMovie.isEnded()) {
                        ResumeDialog dialog = new ResumeDialog();
                        dialog.setListener(this);
                        dialog.show(getSupportFragmentManager(), "fragment_resume");
                    } else if(localMovie.isEnded()) {
                        localMovie.setEnded(false);
                        viewModel.setTheMovieEnded(localMovie);
                        player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                        player.prepare();
                    } else {
                        player.setMediaSource(mediaSource, /* resetPosition= */ !haveStartPosition);
                        player.prepare();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in this method shows a toast and closes the player screen.
            e.fillInStackTrace();
            Toast.makeText(this, "Something went wrong! Try again later...", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private MediaSource createLeafMediaSource(Uri uri) {
        // The type is inferred from the URI path, for example an .m3u8 extension for HLS or .mpd
        // for DASH; anything not recognised counts as TYPE_OTHER and plays progressively. Any
        // other returned type throws.
        int type = Util.inferContentType(uri, /* fileExtension= */ null);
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
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(unused -> DrmSessionManager.getDummyDrmSessionManager())
                        .createMediaSource(MediaItem.fromUri(uri));
            default:
        {
            throw new IllegalStateException("Unsupported type: " + type);
        }
        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        // The factory comes from the application, so every player rebuild reads through the same
        // one.
        return ((ShowTvApp) getApplication()).getDataSourceFactory();
    }

    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onDestroy() {
        // Stops further token-refresh ticks. The disposable is set in onCreate, so it exists here.
        disposable.dispose();
        super.onDestroy();
    }
}
