/*
 * Shows one series' detail screen: it loads the series for the id passed in the intent, fills the
 * poster, banner and text views, can play the series intro in an embedded YouTube player, then
 * loads the seasons and the episodes of the selected season. Loading is chained: the series result
 * starts the season request, and the season result starts the episode request for the first
 * season, so seasons and episodes can only appear after the series has loaded. Clicking an episode
 * marks the series as recently viewed and saves the episode's playback state locally. It then asks
 * for a password if the content rating is hidden, and opens an ads screen for a result. Only a
 * RESULT_OK from that screen opens the episode player with the current episode list and positions.
 */
package com.fenvirix.app.series;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.ads.AdsActivity;
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.model.Category;
import com.fenvirix.app.model.Episode;
import com.fenvirix.app.model.Season;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.model.Video;
import com.fenvirix.app.series.adapter.EpisodeAdapter;
import com.fenvirix.app.series.adapter.EpisodeClickListener;
import com.fenvirix.app.series.adapter.SeasonAdapter;
import com.fenvirix.app.series.adapter.SeasonClickListener;
import com.fenvirix.app.trailer.TrailerActivity;
import com.fenvirix.app.util.LocalHelper;
import com.fenvirix.app.util.PasswordDialog;
import com.fenvirix.app.util.PasswordDialogListener;
import com.fenvirix.app.util.Util;
import com.fenvirix.app.video.RecommendedAdapter;
import com.fenvirix.app.video.RecommendedClickListener;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click target for the season, episode and recommended adapters and as the password
 * dialog's listener, so each user choice on the screen comes back through a method of this
 * activity.
 */
public class SeriesDetailActivity extends AppCompatActivity
        implements SeasonClickListener, EpisodeClickListener, PasswordDialogListener,
        RecommendedClickListener {

    private ImageView image;
    private ImageView backGround;
    private TextView rating;
    private TextView contentRating;
    private TextView title;
    private TextView categoryList;
    private TextView tagList;
    private TextView description;
    private HorizontalGridView recommendedRecycler;
    private RecyclerView episodeRecycler;
    private RecyclerView seasonRecycler;
    private LinearLayout container;
    private LinearLayout recyclerEpisodesContainer;
    private AppRepository repo;
    private List<Season> seasonList;
    private List<Episode> episodeList;
    private SeasonAdapter seasonAdapter;
    private EpisodeAdapter episodeAdapter;
    private RecommendedAdapter recommendedAdapter;
    private Disposable seasonDisposable;
    private Disposable episodeDisposable;
    private Disposable recommendedDisposable;
    private Series series;
    private Disposable seriesDisposable;
    private LottieAnimationView seasonLottieAnimationView;
    private LottieAnimationView episodeLottieAnimationView;
    private SeriesViewModel viewModel;
    private Episode selectedEpisode;
    /**
     * Adapter position of the last clicked episode; it is sent as "episode_position" and used in
     * onResume to rebind that row.
     */
    private int selectedEpisodePosition;
    /**
     * Holds a season number taken from getSeason_num(), not an index into seasonList; it is sent
     * to the player as "season_selected".
     */
    private int selectedSeasonPosition;
    private AppCompatImageButton favoriteButton;
    private AppCompatImageButton trailerButton;
    private final String TAG = "fenvirix";
    private IFramePlayerOptions iFramePlayerOptions;
    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Any result other than RESULT_OK, including the
     * RESULT_CANCELED of a back press, leaves the user on this screen.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    launchEpisodes();
                }
            }
    );


    YouTubePlayerView youTubePlayerView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repo = AppRepository.getInstance(this);
        // Runs before setContentView, so whatever LocalHelper sets for the stored language is in
        // place when the layout is inflated.
        LocalHelper.setLocal(repo.getLanguage(), this);
        setContentView(R.layout.activity_series_detail);
        viewModel = new SeriesViewModel(this);
        image = findViewById(R.id.image);
        backGround = findViewById(R.id.background);
        title = findViewById(R.id.title);
        rating = findViewById(R.id.rating);
        categoryList = findViewById(R.id.category);
        tagList = findViewById(R.id.tags);
        contentRating = findViewById(R.id.content_rating);
        description = findViewById(R.id.description);
        // Lets a long description scroll inside its own TextView instead of being cut off.
        description.setMovementMethod(new ScrollingMovementMethod());
        episodeRecycler = findViewById(R.id.recycler_episodes);
        seasonRecycler = findViewById(R.id.recycler_seasons);
        container = findViewById(R.id.recycler_seasons_container);
        recyclerEpisodesContainer = findViewById(R.id.recycler_episodes_container);
        seasonLottieAnimationView = findViewById(R.id.animationView);
        episodeLottieAnimationView = findViewById(R.id.animationView2);
        // A 12-span grid; with the default span size of one, each row holds up to 12 episodes. The
        // scroll listener below casts this manager to LinearLayoutManager, which GridLayoutManager
        // extends.
        episodeRecycler.setLayoutManager(new GridLayoutManager(this, 12));
        seasonRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        favoriteButton = findViewById(R.id.button_favorite);
        trailerButton = findViewById(R.id.button_trailer);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favorite(v);
            }
        });
        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrailer(v);
            }
        });
        // Focus tints the icon black, and losing focus tints it white; SRC_IN keeps the icon's
        // shape and replaces only its colour.
        trailerButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                trailerButton.setColorFilter(hasFocus?Color.BLACK: Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        });
        favoriteButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                favoriteButton.setColorFilter(hasFocus?Color.BLACK: Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        });
        recommendedRecycler = findViewById(R.id.recycler_recommended);
        youTubePlayerView = findViewById(R.id.youtube_player_view);
        youTubePlayerView.setClickable(false);
        youTubePlayerView.setFocusable(false);
        // Automatic initialization is off because setSeries initializes the player itself with
        // iFramePlayerOptions once the series and its url are known.
        youTubePlayerView.setEnableAutomaticInitialization(false);
        // controls(0) hides the player's own controls, which fits the view being set neither
        // clickable nor focusable above.
        iFramePlayerOptions = new IFramePlayerOptions
                .Builder()
                .controls(0)
                .ccLoadPolicy(0)
                .ivLoadPolicy(0)
                .rel(0)
                .build();

        // hide the scroll hint once the last item is visible
        seasonRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Example: with 5 seasons, a last visible position of 4 equals 5 - 1, so the hint
                // is hidden. With no items both sides are -1, because findLastVisibleItemPosition
                // returns NO_POSITION, so the hint is hidden too.
                if (layoutManager.findLastVisibleItemPosition() ==  layoutManager.getItemCount() - 1){

                    seasonLottieAnimationView.setVisibility(View.GONE);

                }else{
                    seasonLottieAnimationView.setVisibility(View.VISIBLE);
                }
            }
        });

        episodeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Same check for the episode grid, where the last visible position is the last
                // cell of the lowest visible row.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1){

                    episodeLottieAnimationView.setVisibility(View.GONE);

                }else{
                    episodeLottieAnimationView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Registers the player view as a lifecycle observer, so it receives the activity's
        // lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);


        Bundle bundle = getIntent().getExtras();
        // The id is read as a String; handleRecommendedClick passes String.valueOf of a numeric
        // id, so callers are expected to send the text form.
        String seriesId = bundle.getString("series_id");

        // The result is observed on the main thread because setSeries writes to views; an error
        // only shows a toast and leaves the screen empty.
        seriesDisposable = viewModel.getSeries(seriesId, SplashActivity.codeActive(this), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeries, this::handleSeriesError);

    }

    @Override
    public void handleSeasonClick(Season season, int position) {
        // The clicked season's number, not its position, drives the request. For example, an item
        // whose season_num is 3 loads the episodes of season 3.
        selectedSeasonPosition = season.getSeason_num();
        updateEpisodeList(selectedSeasonPosition);
    }

    @Override
    public void handleEpisodeClick(Episode episode, int position) {
        selectedEpisodePosition = position;
        selectedEpisode = episode;
        // The stored copy is read before the update, so the favorite flag saved in the database is
        // carried over instead of being overwritten by the in-memory value.
        Series storedSeries = viewModel.getSeries(series.getId());
        series.setRecentlyViewed(true);
        series.setLastEvent(Calendar.getInstance().getTime());
        if(storedSeries != null)
            series.setIsFavorite(storedSeries.isFavorite());
        // Writes the recently viewed flag and the current time as the last event, which marks this
        // series as viewed.
        viewModel.update(series);
        Episode storedEpisode = viewModel.getEpisode(episode.getId());
        // A stored episode keeps its ended flag, watched and total duration. Without this copy,
        // the update would reset playback progress.
        if(storedEpisode != null) {
            episode.setEnded(storedEpisode.isEnded());
            episode.setDurationViewed(storedEpisode.getDurationViewed());
            episode.setTotalDuration(storedEpisode.getTotalDuration());
            viewModel.updateEpisode(episode);
        } else {
            viewModel.insertEpisode(episode);
        }

        // For a hidden rating the player is reached only through onPasswordSuccess. A cancelled or
        // failed password does nothing, so the ads screen and the player are never opened.
        if (Util.isContentRatingHidden(series.getContentRating())) {
            PasswordDialog dialog = new PasswordDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "fragment_password");
        } else {
            // Releases the intro player, then launches the ads screen 500 ms later on the main
            // thread, the same sequence onPasswordSuccess uses.
            youTubePlayerView.release();
            new Handler(Looper.getMainLooper()).postDelayed(this::launchAdsPlayer,500);
        }
    }

    /**
     * Runs once the series has loaded and stores it in the field that episode clicks, favorite,
     * trailer and the season and episode requests all read. Those paths do nothing useful until it
     * has run.
     */
    private void setSeries(Series series) {
        this.series = series;
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);
                // With the auto-intro setting off, the player is hidden and no video is requested.
                if(viewModel.isAutoIntro()) {
                    try {
                        try {
                            // With a null or empty url nothing is loaded, and the player view
                            // keeps its current visibility.
                            if (SeriesDetailActivity.this.series.getUrl() != null && !SeriesDetailActivity.this.series.getUrl().isEmpty()) {
                                // loadOrCueVideo starts playback if the lifecycle is resumed and
                                // only cues the video otherwise. Playback starts at 0 seconds.
                                // The id is found off the main thread, since a short link is
                                // expanded by a request; a link that gives none hides the player.
                                Single.fromCallable(() -> getVideoId(SeriesDetailActivity.this.series.getUrl()))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(videoId -> YouTubePlayerUtils.loadOrCueVideo(
                                                youTubePlayer,
                                                getLifecycle(),
                                                videoId,
                                                0f
                                        ), error -> youTubePlayerView.setVisibility(View.GONE));
                            }
                        } catch (IllegalStateException e) {
                            // An IllegalStateException here hides the player, as one while
                            // resolving the id does in the error consumer above.
                            youTubePlayerView.setVisibility(View.GONE);
                        }
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }
                } else {
                    youTubePlayerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) {
                super.onError(youTubePlayer, error);
                // Any player error hides the view, so the screen never shows a broken player.
                youTubePlayerView.setVisibility(View.GONE);
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                // The intro plays once; when it ends, the player view is removed from the layout.
                if(state.equals(PlayerConstants.PlayerState.ENDED)){
                    youTubePlayerView.setVisibility(View.GONE);
                }
            }
        }, iFramePlayerOptions);

        // The poster goes into image and the banner into background; the default movie image shows
        // while loading and stays if the load fails.
        Glide.with(this)
                .load(series.getImagePath())
                .placeholder(ContextCompat.getDrawable(this, R.drawable.default_movie_image))
                .error(R.drawable.default_movie_image)
                .placeholder(R.drawable.default_movie_image)
                .into(image);

        Glide.with(this)
                .load(series.getBannerImage())
                .placeholder(ContextCompat.getDrawable(this, R.drawable.default_movie_image))
                .error(R.drawable.default_movie_image)
                .placeholder(R.drawable.default_movie_image)
                .into(backGround);

        title.setText(series.getTitle());
        description.setText(this.series.getDescription());
        rating.setText(this.series.getRating());
        contentRating.setText(this.series.getContentRating());
        // The category line ends with " | ", as formatCategoryString builds it.
        categoryList.setText(formatCategoryString(this.series.getCategoryList()));
        // The season request can only start here, since it needs the id of the loaded series.
        seasonDisposable = viewModel
                .getSeriesSeasonList(String.valueOf(series.getId()), SplashActivity.codeActive(this), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeasonList, this::handleSeasonError);

        // A series not yet stored locally is inserted. A stored one drives the favorite icon and
        // flag here, and lends its viewing state, which a favorite press writes back with this copy.
        Series storedSeries = viewModel.getSeries(this.series.getId());
        if (storedSeries == null){
            viewModel.insert(this.series);
        } else {
            this.series.setRecentlyViewed(storedSeries.isRecentlyViewed());
            this.series.setLastEvent(storedSeries.getLastEvent());
            if (storedSeries.isFavorite()) {
                this.series.setIsFavorite(true);
                favoriteButton.setImageResource(R.drawable.ic_fav_filled);
            }
        }
        fetchRecommendedSeries();
    }

    /**
     * Joins the tag names, using the Arabic name when the language is "ar". The separator goes
     * only between names, so ["A","B","C"] gives "A | B | C" and an empty list gives "".
     */
    public String formatTagString(List<Tag> tagList) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tagList.size(); i++) {
            if (viewModel.getLanguage().equals("ar")) {
                builder.append(tagList.get(i).getNameAr());
            } else {
                builder.append(tagList.get(i).getName());
            }
            if (i == tagList.size() - 1) {
                break;
            }
            builder.append(" | ");
        }

        return builder.toString();
    }

    /**
     * Builds the text from a single category and always appends the separator, so "Drama" becomes
     * "Drama | ".
     */
    public String formatCategoryString(Category category) {
        StringBuilder builder = new StringBuilder();
        if(viewModel.getLanguage().equals("ar")){
            builder.append(category.getCategoryAr());
        }else{
            builder.append(category.getCategory());
        }
        builder.append(" | ");
        return builder.toString();
    }


    /**
     * On the first result the first season is marked selected before the adapter is built; later
     * results only notify the existing adapter.
     */
    private void setSeasonList(List<Season> seasonList) {
        this.seasonList = seasonList;
        if(seasonAdapter == null) {
            if(!this.seasonList.isEmpty()) {
                this.seasonList.get(0).setSelected(true);
            }
            seasonAdapter = new SeasonAdapter(this, this.seasonList, container);
            seasonRecycler.setAdapter(seasonAdapter);
        }else{
            seasonAdapter.notifyDataSetChanged();
        }
        // An empty list selects no season and requests no episodes. Otherwise the first season's
        // number is requested, so each result opens the screen on the first season.
        if(this.seasonList.size() == 0)
            return;
        selectedSeasonPosition = this.seasonList.get(0).getSeason_num();
        updateEpisodeList(selectedSeasonPosition);
    }

    /**
     * Each season change builds a new layout manager and adapter. episodeAdapter therefore always
     * holds the current season's episodes, which launchEpisodes passes to the player.
     */
    private void setEpisodeList(List<Episode> episodeList){
        episodeRecycler.setLayoutManager(new GridLayoutManager(this, 12));
        episodeAdapter = new EpisodeAdapter(this, episodeList, viewModel, recyclerEpisodesContainer);
        episodeRecycler.setAdapter(episodeAdapter);
        episodeRecycler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from another screen, the last clicked episode row is rebound, so it can show
        // state changed while that screen was open.
        if(episodeAdapter != null) {
            episodeAdapter.notifyItemChanged(selectedEpisodePosition);
        }
    }

    private void updateEpisodeList(int seasonNumber) {
        // A new request disposes the previous one, so a slower earlier season cannot replace the
        // episodes of the one chosen last. The latest one is disposed in onDestroy.
        if (episodeDisposable != null)
            episodeDisposable.dispose();
        // The request is keyed by the series id and the season number, not by a list position.
        episodeDisposable = viewModel
                .getSeasonEpisodeList(series.getId(), seasonNumber, SplashActivity.codeActive(this), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setEpisodeList, this::handleEpisodeError);
    }

    private void handleEpisodeError(Throwable throwable) {
        Toast.makeText(this, "Failed to load episodes", Toast.LENGTH_SHORT).show();
    }

    private void handleSeasonError(Throwable throwable) {
        Toast.makeText(this, "Failed to load seasons", Toast.LENGTH_SHORT).show();
    }

    private void handleSeriesError(Throwable throwable) {
        Toast.makeText(this, "Failed to load series", Toast.LENGTH_SHORT).show();
    }

    public void favorite(View view){
        // The toggle reads the in-memory flag, which setSeries and handleEpisodeClick sync from
        // the stored series. Before the series has loaded there is nothing to toggle.
        if (series == null)
            return;
        // The view model is told first, then the in-memory flag and the icon flip, so the next
        // press goes the other way.
        if (series.isFavorite()){
            viewModel.unfavorite(series);
            series.setIsFavorite(false);
            favoriteButton.setImageResource(R.drawable.ic_fav);
        } else {
            viewModel.favorite(series);
            series.setIsFavorite(true);
            favoriteButton.setImageResource(R.drawable.ic_fav_filled);
        }
    }

    public void playTrailer(View view){
        if (series == null)
            return;
        // Hands the trailer url to TrailerActivity; like favorite, it does nothing before the
        // series has loaded.
        TrailerActivity.launchActivity(this, series.getTrailerUrl());
    }

    private void launchAdsPlayer(){
        activityResultLauncher.launch(new Intent(SeriesDetailActivity.this, AdsActivity.class));
    }

    /**
     * Only reached through an ads result, which only an episode click can start, so episodeAdapter
     * and series are already set here.
     */
    private void launchEpisodes(){
        Intent i = new Intent(SeriesDetailActivity.this, EpisodePlayerActivity.class);
        // The player receives the whole season's episode list plus the clicked position, the
        // series id and the season number.
        i.putParcelableArrayListExtra("episodes", episodeAdapter.getItems());
        i.putExtra("episode_position", selectedEpisodePosition);
        i.putExtra("series_id", series.getId());
        i.putExtra("season_selected", selectedSeasonPosition);
        startActivity(i);
    }

    @Override
    public void onPasswordCancelled() {

    }

    @Override
    public void onPasswordSuccess() {
        // Same path as an episode click without a password: release the intro player, then open
        // the ads screen after 500 ms.
        youTubePlayerView.release();
        new Handler(Looper.getMainLooper()).postDelayed(this::launchAdsPlayer,500);
    }

    @Override
    public void onPasswordFailure() {

    }

    // the recommended list is not requested here
    private void fetchRecommendedSeries() {
        series.getTagList();
        Category category = series.getCategoryList();
        if (category != null) {
            category.getId();
        }
    }

    private void setRecommendedList(List<Series> recommended) {
        if(recommendedAdapter == null) {
            recommendedAdapter = new RecommendedAdapter(this, recommended);
            recommendedRecycler.setAdapter(recommendedAdapter);
        }else{
            recommendedAdapter.notifyDataSetChanged();
        }
    }

    private void handleRecommendedError(Throwable throwable) {
        Log.e(TAG, "Failed to get recommended list");
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    @Override
    public void handleRecommendedClick(Video video) {
        // The cast requires the recommended adapter to hand over Series instances; any other Video
        // subtype would throw ClassCastException. The chosen series opens in a new instance of
        // this activity, stacked on top of this one.
        Series recommended = (Series) video;
        Intent i = new Intent(this, SeriesDetailActivity.class);
        i.putExtra("series_id", String.valueOf(recommended.getId()));
        startActivity(i);
    }

    String getVideoId(String url) {
        String regex = "(?:https?:\\/{2})?(?:w{3}\\.)?youtu(?:be)?\\.(?:com|be)(?:\\/watch\\?v=|\\/)([^\\s&]+)";
        Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(url);
        if(matcher.find()){
            return matcher.group(1);
        } else {
            // URLs that don't match are first resolved through their redirect target.
            // With no match, group(1) throws IllegalStateException, which onReady takes as no intro.
            matcher = compiledPattern.matcher(expandUrl(url));
            matcher.find();
            return matcher.group(1);
        }
    }

    /**
     * Makes a blocking network request, so it must run off the main thread, where Android throws
     * NetworkOnMainThreadException. It returns "" if the request fails and null if the response
     * has no Location header.
     */
    public static String expandUrl(String shortenedUrl) {
        URL url;
        // open connection
        HttpURLConnection connection=null;
        String expandedURL = "";
        try{
            url = new URL(shortenedUrl);

            // stop following browser redirect
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            // Redirects must not be followed, so the Location header read below belongs to the
            // first response, the one that names the target.
            connection.setInstanceFollowRedirects(false);

            //extract location header containing actual destination URL
            expandedURL = connection.getHeaderField( "Location" );
            connection.disconnect();
        }catch(Exception e){
            e.printStackTrace();
        }

        return expandedURL;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each disposable is null until its request has been made, hence the checks. Disposing
        // stops results from reaching the views after the activity is destroyed; a stopped one
        // still takes them, so a screen left while loading is filled on return.
        if (seriesDisposable != null)
            seriesDisposable.dispose();

        if (seasonDisposable != null)
            seasonDisposable.dispose();

        if (episodeDisposable != null)
            episodeDisposable.dispose();

        if (recommendedDisposable != null)
            recommendedDisposable.dispose();
        // release the YouTube player
        youTubePlayerView.destroyDrawingCache();
        youTubePlayerView.release();
    }
}
