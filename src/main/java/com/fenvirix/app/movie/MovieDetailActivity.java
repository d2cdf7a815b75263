/*
 * Shows the details of one movie, whose id arrives in the "movie_id" extra, and starts its
 * playback. onStart asks the view model for the movie until one arrives. setMovie then fills the
 * views, starts an embedded YouTube trailer when the auto-intro setting allows, and merges the row
 * stored in the local database into the fetched movie. Watched progress is drawn from that stored
 * row in setMovie and again in onResume. Playing goes through an optional PIN dialog and then the
 * ads screen, and only a RESULT_OK from that screen opens PlayerActivity with the movie's URL and
 * subtitle.
 */
package com.fenvirix.app.movie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.PlayerActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.ads.AdsActivity;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.model.Category;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.model.Video;
import com.fenvirix.app.trailer.TrailerActivity;
import com.fenvirix.app.util.Constants;
import com.fenvirix.app.util.LocalHelper;
import com.fenvirix.app.util.PasswordDialog;
import com.fenvirix.app.util.PasswordDialogListener;
import com.fenvirix.app.util.Util;
import com.fenvirix.app.video.RecommendedAdapter;
import com.fenvirix.app.video.RecommendedClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MovieDetailActivity extends AppCompatActivity implements PasswordDialogListener, RecommendedClickListener {
    private final String TAG = "fenvirix";
    private AppRepository repo;
    private MovieViewModel viewModel;
    private Disposable disposable;
    /**
     * Null until setMovie stores the fetched value. onStart uses it to decide whether to ask
     * again, and the play, trailer and favorite handlers use it as their guard.
     */
    private Movie movie;
    /**
     * Read from the launching intent in onCreate, then overwritten in playMovie with the id of the
     * loaded movie; launchMovies passes it on to the player.
     */
    private String movieId;
    private ImageView backGround;
    private TextView movieTitle, movieDescription, movieRating, contentRating, movieDuration, movieCategory, movieTags;
    private AppCompatImageButton favoriteButton;
    private ImageView movieImage;
    private Button playButton;
    private ProgressBar watchedDuration;

    private Disposable recommendedDisposable;
    private RecommendedAdapter recommendedAdapter;
    private RecyclerView recommendedRecycler;

     /**
      * Built once in onCreate and handed to initialize in setMovie.
      */
     IFramePlayerOptions iFramePlayerOptions;
    YouTubePlayerView youTubePlayerView;

    /**
     * Resolves a redirecting link by one hop. It opens the URL with no proxy and turns off
     * automatic redirects so the response keeps its Location header, then returns that header. It
     * returns null when the response has no Location header, and it keeps its initial value when
     * opening or reading fails, after printing the exception. getVideoId calls it as its fallback.
     */
    public static String expandUrl(String httpUrl)
    {
        String url = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(httpUrl).openConnection(Proxy.NO_PROXY );
            conn.setInstanceFollowRedirects(false);
            url = conn.getHeaderField("Location");
            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } 
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is created first because setLocal needs its language setting. setLocal
        // runs before setContentView, so the layout is inflated after the locale is set.
        viewModel = new MovieViewModel(this);
        LocalHelper.setLocal(viewModel.getLanguage(),this);
        setContentView(R.layout.activity_movie_details);
        repo = AppRepository.getInstance(this);

        movieTitle = findViewById(R.id.title);
        movieDescription = findViewById(R.id.description);
        movieDescription.setMovementMethod(new ScrollingMovementMethod());
        movieImage = findViewById(R.id.image);
        backGround = findViewById(R.id.background);
        movieRating = findViewById(R.id.rating);
        playButton = findViewById(R.id.button_play);
        // A focused button gets black text or a black tint and an unfocused one white; the
        // favorite and trailer buttons repeat the same pattern.
        playButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    playButton.setTextColor(Color.BLACK);
                } else {
                    playButton.setTextColor(Color.WHITE);
                }
            }
        });

        contentRating = findViewById(R.id.content_rating);
        movieTags = findViewById(R.id.tags);
        movieCategory = findViewById(R.id.category);
        movieDuration = findViewById(R.id.duration);
        favoriteButton = findViewById(R.id.button_favorite);
        favoriteButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    favoriteButton.setColorFilter(Color.BLACK,PorterDuff.Mode.SRC_IN);
                } else {
                    favoriteButton.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN);
                }
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteMovie(v);
            }
        });

        AppCompatImageButton button_trailer = findViewById(R.id.button_trailer);
        button_trailer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button_trailer.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                } else {
                    button_trailer.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
            }
        });


        watchedDuration = findViewById(R.id.pb_watched_duration);
        recommendedRecycler = findViewById(R.id.recycler_recommended);


        youTubePlayerView = findViewById(R.id.youtube_player_view);

        // Automatic initialization is off, so the player starts only in setMovie, with the options
        // below and a listener that can read the fetched movie.
        youTubePlayerView.setEnableAutomaticInitialization(false);

        // All four IFrame player parameters are passed as 0, and controls(0) hides the on-screen
        // controls.
        iFramePlayerOptions = new IFramePlayerOptions.Builder()
                .controls(0)
                .ccLoadPolicy(0)
                .ivLoadPolicy(0)
                .rel(0).build();

        getLifecycle().addObserver(youTubePlayerView);

        // Precondition: the launching intent carries extras with a "movie_id" string, which
        // handleRecommendedClick supplies as String.valueOf of the id. Without extras, getExtras()
        // returns null and this line throws.
        movieId = getIntent().getExtras().getString("movie_id");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asked for at each start until it has come, as onStop drops a reply still on its way.
        if (movie == null) {
            disposable = viewModel.getMovie(movieId, SplashActivity.codeActive(this), SplashActivity.usCurrentDate(),repo.getToken())
                    .observeOn(AndroidSchedulers.mainThread()
                    ).subscribe(this::setMovie,this::handleMovieError);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Both subscriptions are disposed so that no callback touches the views of a stopped
        // activity.
        if(disposable!=null)
            disposable.dispose();
        if (recommendedDisposable != null)
            recommendedDisposable.dispose();
    }

    /**
     * Does nothing until setMovie has stored the movie. Protected ratings need the PIN dialog
     * first, and both paths end in the ads screen and then the player.
     */
    public void playMovie(View view){
        if (movie == null) return;
        // Refreshed from the loaded movie so that launchMovies sends the loaded movie's id.
        movieId = String.valueOf(movie.getId());
        // A content rating listed in Constants.HIDDEN_CONTENT needs the PIN. onPasswordSuccess
        // then continues the same way as the else branch.
        if(Arrays.asList(Constants.HIDDEN_CONTENT).contains(movie.getContentRating())){
            PasswordDialog passwordDialog = new PasswordDialog();
            passwordDialog.setListener(this);
            passwordDialog.show(getSupportFragmentManager(),"fragment_password");
        }else{
            // The trailer player is released before leaving, and the ads screen starts 500 ms
            // later on the main looper.
            youTubePlayerView.release();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchAdsPlayer();
                }
            },500);
        }
    }

    public void playTrailer(View view){
        if (movie == null) return;
        // If TrailerActivity.launchActivity throws IllegalStateException or
        // ActivityNotFoundException, a short toast is shown instead of a crash.
        try {
            TrailerActivity.launchActivity(this,movie.getTrailerUrl());
        }catch (IllegalStateException | ActivityNotFoundException no ){
            Toast.makeText(this,R.string.message_youtube_app_failure,Toast.LENGTH_SHORT).show();
        }
    }

    public void favoriteMovie(View view){
        if (movie == null) return;
        // Branches on the flag of the in-memory movie, which setMovie copied from the stored row.
        // The icon is swapped right after the view model call.
        if(movie.isFavorite()){
            viewModel.unfavoriteMovie(movie);
            favoriteButton.setImageResource(R.drawable.ic_fav);
        }else{
            viewModel.favoriteMovie(movie);
            favoriteButton.setImageResource(R.drawable.ic_fav_filled);
        }
    }

    /**
     * Runs on the main thread through observeOn in onStart.
     */
    public void setMovie(Movie movie){
        this.movie = movie;

        // The listener is attached only now, so its callbacks can read the fetched movie. Any path
        // that cannot show the trailer hides the whole player view: the setting is off, there is
        // no trailer URL, getVideoId throws IllegalStateException, the player reports an error, or
        // the video reaches ENDED.
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);
                if (viewModel.isAutoIntro()) { //AutoIntro setting is ON
                    try {
                        if (movie.getTrailerUrl() != null) {
                            // Playback starts at 0 seconds. The activity lifecycle is passed so
                            // the utility can choose whether to load the video or only cue it.
                            YouTubePlayerUtils.loadOrCueVideo(youTubePlayer, getLifecycle(), getVideoId(movie.getTrailerUrl()), 0f);

                        } else {
                            youTubePlayerView.setVisibility(View.GONE);
                        }
                    } catch (IllegalStateException i) {
                        youTubePlayerView.setVisibility(View.GONE);
                    }
                } else  {
                    youTubePlayerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
                super.onError(youTubePlayer, error);
                youTubePlayerView.setVisibility(View.GONE);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                if (state.equals(PlayerConstants.PlayerState.ENDED)) {
                    youTubePlayerView.setVisibility(View.GONE);
                }
            }
        }, iFramePlayerOptions);



        movieTitle.setText(movie.getTitle());
        movieDescription.setText(movie.getDescription());
        movieRating.setText(movie.getRating());

        // getDuration is in milliseconds. Example: 5,400,000 ms gives hh = 5,400,000 / 3,600,000 =
        // 1, and mm = 5,400,000 / 60,000 = 90, then 90 % 60 = 30, shown as "01 H 30 Min". The % 24
        // drops whole days, so 25 hours shows as 01 H.
        int hh =(int) (movie.getDuration() /(1000*60*60) % 24);
        int mm =(int) (movie.getDuration() /(1000*60) % 60);
        int ss = (int) movie.getDuration() / 1000 % 60;
        String durationText =  String.format(Locale.getDefault(), "%02d H %02d Min", hh, mm);
        movieDuration.setText(durationText);

        contentRating.setText(movie.getContentRating());

        // Both images fall back to default_movie_image while loading and on error.
        Glide.with(this)
                .load(movie.getImagePath())
                .placeholder(ContextCompat.getDrawable(this,R.drawable.default_movie_image))
                .error(R.drawable.default_movie_image)
                .placeholder(R.drawable.default_movie_image)
                .into(movieImage);

        Glide.with(this)
                .load(movie.getBannerImage())
                .placeholder(ContextCompat.getDrawable(this,R.drawable.default_movie_image))
                .error(R.drawable.default_movie_image)
                .placeholder(R.drawable.default_movie_image)
                .into(backGround);

        // The movie fetched from the server has no local state. A stored row with the same id
        // supplies the favorite flag, the ended flag and both durations, and then the merged movie
        // is written back with lastEvent set to now.
        Movie movieExists = viewModel.getMovieFromDatabase(movie.getId());
        if(movieExists!=null) {
            if (movieExists.isFavorite()) {
                favoriteButton.setImageResource(R.drawable.ic_fav_filled);
            }
            movie.setEnded(movieExists.isEnded());
            final int percent;
            // A zero total would divide by zero, so the bar is left untouched in that case.
            // Example: 1,500 viewed of 6,000 total gives 0.25 * 100 = 25. The result is cast to
            // int, so any fraction is truncated.
            if(movieExists.getTotalDuration()!=0){
                percent =(int) (( (double) movieExists.getDurationViewed() / (double) movieExists.getTotalDuration() )* 100.0f) ;
                // setMovie already runs on the main thread, so runOnUiThread runs this at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            watchedDuration.setProgress(percent);
                        }catch ( Exception  e ){
                            e.fillInStackTrace();
                        }
                    }
                });

            }
            movie.setIsFavorite(movieExists.isFavorite());
            movie.setDurationViewed(movieExists.getDurationViewed());
            movie.setTotalDuration(movieExists.getTotalDuration());
            movie.setLastEvent(Calendar.getInstance().getTime());
            viewModel.update(movie);
        }else{
            // On a first visit the movie is stored, and then onResume is called to draw progress
            // from the database row.
            viewModel.insertMovie(movie);
            onResume();
        }
        // Posted to the main looper, so the focus request runs after the current message has
        // finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(playButton != null) {

                        playButton.requestFocus();
                    }
                }catch ( Exception e ){
                    e.fillInStackTrace() ;
                }
            }
        });
        fetchRecommendedMovies();
    }

    /**
     * Error path of the movie request. Hiding the play button leaves no way to start playback; the
     * button is INVISIBLE, so it keeps its space in the layout. String.valueOf turns a null
     * message into the text "null" for the log.
     */
    public void handleMovieError(Throwable throwable){
        playButton.setVisibility(View.INVISIBLE);
        Toast.makeText(this,R.string.message_movie_failure,Toast.LENGTH_SHORT).show();
        Log.i(TAG,String.valueOf(throwable.getMessage()));
    }

    /**
     * Joins tag names with " | " and no trailing separator. For example, Action and Drama give
     * "Action | Drama", one tag gives its name alone, and an empty list gives nothing. The
     * language setting is read on every pass, and "ar" picks getNameAr over getName.
     */
    public String formatTagString(List<Tag> list){
        StringBuilder tags = new StringBuilder();
        for(int i=0;i<list.size();i++){
            if(viewModel.getLanguage().equals("ar"))
                tags.append(list.get(i).getNameAr());
            else
                tags.append(list.get(i).getName());
            // Breaking on the last element keeps the separator off the end.
            if(i==list.size()-1)
                break;
            tags.append(" | ");
        }
        return tags.toString();
    }

    /**
     * Refreshes the progress bar each time the screen resumes, for example on return from the
     * player, using the same percent formula as setMovie. Before the movie has loaded it returns
     * at once, and every exception is swallowed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (null == movie)
                return;
            Movie watched = viewModel.getMovieFromDatabase(movie.getId());
            if(watched!=null) {
                final int percent;
                if (watched.getTotalDuration() != 0) {
                    percent = (int) (((double) watched.getDurationViewed() / (double) watched.getTotalDuration()) * 100.0f);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                watchedDuration.setProgress(percent);
                            }catch ( Exception e ){
                                e.fillInStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Uses the same joining rule as formatTagString, over category names, with getCategoryAr
     * chosen for "ar".
     */
    public String formatCategoryString(List<Category> list){
        StringBuilder category = new StringBuilder();
        for(int i=0;i<list.size();i++){
            if(viewModel.getLanguage().equals("ar"))
                category.append(list.get(i).getCategoryAr());
            else
                category.append(list.get(i).getCategory());
            if(i==list.size()-1)
                break;
            category.append(" | ");
        }
        return category.toString();
    }


    /**
     * Opens PlayerActivity with three string extras: the id, the stream URL and the subtitle URL
     * of the loaded movie.
     */
    private void launchMovies(){
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("movie_id",movieId);
        intent.putExtra("movie_url",movie.getUrl());
        intent.putExtra("movie_subtitle",movie.getSubtitleUrl());
        startActivity(intent);
    }


    /**
     * Registered as a field initializer, since registerForActivityResult must be called before the
     * activity reaches STARTED. Only RESULT_OK from the ads screen leads on to the player; any
     * other result code ends the flow here.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == RESULT_OK){
                    launchMovies();
                }
            }
    );



    /**
     * Both playback paths come through here, so the ads screen always comes before PlayerActivity.
     */
    private void launchAdsPlayer() {
        Intent intent = new Intent(MovieDetailActivity.this, AdsActivity.class);
        activityResultLauncher.launch(intent);
    }



    @Override
    public void onPasswordSuccess() {
        // The same release-and-delay step as the unprotected branch of playMovie, run once the PIN
        // is accepted.
        youTubePlayerView.release();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                launchAdsPlayer();
            }
        },500);
    }

    @Override
    public void onPasswordCancelled() {

    }

    @Override
    public void onPasswordFailure() {
        // A wrong PIN shows an error dialog and does not start playback.
        Util.createDialog(this,"Wrong PIN","Entered PIN is incorrect").show();
    }

    private void fetchRecommendedMovies(){
        Category movieCategory = movie.getCategoryList();
        if(movieCategory!=null){
            movieCategory.getId();
        }
    }

    private void setRecommendedList(List<Movie> list) {
        if(recommendedAdapter==null){
            recommendedAdapter = new RecommendedAdapter(this,list);
            recommendedRecycler.setAdapter(recommendedAdapter);
        }else{
            recommendedAdapter.notifyDataSetChanged();
        }
    }

    private void handleRecommendedError(Throwable throwable) {
        Log.e(TAG,"Recommended movies error occurred");
        Log.e(TAG,String.valueOf(throwable.getMessage()));
    }


    @Override
    public void handleRecommendedClick(Video video) {
        // The cast needs each recommended item to be a Movie; any other Video subtype throws
        // ClassCastException. The id is sent as a string, the form onCreate reads back, and a new
        // instance of this screen opens on top.
        Movie item  = (Movie) video;
        Intent intent = new Intent(this , MovieDetailActivity.class);
        intent.putExtra("movie_id",String.valueOf(item.getId()));
        startActivity(intent);
    }

    String getVideoId(String videoUrl) {
        String regex = "(?:https?:\\/{2})?(?:w{3}\\.)?youtu(?:be)?\\.(?:com|be)(?:\\/watch\\?v=|\\/)([^\\s&]+)";
        Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(videoUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // When the link does not match, one redirect is followed through expandUrl and its target
        // is tried. If the target does not match either, group(1) throws IllegalStateException,
        // which onReady catches by hiding the player.
        Matcher data = compiledPattern.matcher(MovieDetailActivity.expandUrl(videoUrl));
        data.find();
        return data.group(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        youTubePlayerView.destroyDrawingCache();
        youTubePlayerView.release();
    }



}
