/*
 * Drives a TV dashboard screen with four section labels (live, movies, series, radio) that change
 * style on focus and open their sections, plus a featured-movie panel that rotates every 10
 * seconds. When the view is created, it sizes the image areas from the screen size and requests
 * the home ads. Once that request succeeds or fails, it requests the featured list and starts
 * showing from its last entry. Each step of setFeatureMovieData shows one feature with the next ad
 * banner (or the feature's banner) as background, requests the full movie record (which arrives in
 * setMovie), and schedules the step for the previous index. setMovie fills in the details,
 * progress bar and favourite icon, and inserts or updates the local database copy. Live and radio
 * requests go to the host activity through the nested interfaces.
 */
package com.fenvirix.app.movie;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.FocusListeners;
import com.fenvirix.app.GoogleLogUtils;
import com.fenvirix.app.MainActivity;
import com.fenvirix.app.PlayerActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.ads.AdsActivity;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.Category;
import com.fenvirix.app.model.Feature;
import com.fenvirix.app.model.HomeAdsModel;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.series.SeriesGridActivity;
import com.fenvirix.app.trailer.TrailerActivity;
import com.fenvirix.app.util.Constants;
import com.fenvirix.app.util.HelperUtils;
import com.fenvirix.app.util.PasswordDialogListener;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * As a PasswordDialogListener, a correct PIN starts the ads player and then the movie player. As a
 * FocusListeners, it is registered with MainActivity while attached.
 */
public class MainSnaFragment extends Fragment implements PasswordDialogListener, FocusListeners {
    /**
     * True from onAttach until onDetach. setFeatureMovieData and the delayed focus task in
     * onResume check it before touching views.
     */
    private boolean isFragmentAttached = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        isFragmentAttached = true;
        try {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isFragmentAttached = false;

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setFocusListener(null);
        }
    }

    /**
     * Assigned in the two-argument constructor. Used for the movie details request, favourites,
     * database lookups and the language checks in the format methods.
     */
    private MovieViewModel viewModel;
    private SettingsViewModel settings;

    /**
     * Schedules the fade-out of both images 9 seconds into each rotation step.
     */
    private Handler mHandler;
    private AppRepository repo;
    private OnMovieLoadedListener onMovieLoadedListener;
    /**
     * Runs the delayed focus task from onResume. onDestroy removes the runnable posted here in
     * onCreate.
     */
    private Handler handler;

    private Runnable runnable;
    /**
     * Only read and reset by the delayed task in setData, which sets it back to 0 once it exceeds
     * 4.
     */
    private int moviePosition = 0;

    /**
     * new Handler() binds both handlers to the looper of the constructing thread. The listener
     * receives the image path of each feature the rotation moves to.
     */
    public MainSnaFragment(OnImageLoadedListener onImageLoadedListener, Context context) {
        mHandler = new Handler();
        handler = new Handler();
        this.onImageLoadedListener = onImageLoadedListener;
        viewModel = new MovieViewModel(context);
    }


    private OnImageLoadedListener onImageLoadedListener;

    final int focusColor = Color.WHITE;
    /**
     * Wide image behind the panel. It shows the chosen ad, the feature banner, or the cover set by
     * setData.
     */
    ImageView background;

    /**
     * Only sends a log message; the activity argument is not read. It runs on every focus change
     * and click of the section labels.
     */
    public static void setBackgroundColor(Activity activity) {
        GoogleLogUtils.logMSG("MainSnaFragment : ", ", setBackgroundColor: ", "", "", "", "");

    }

    private final String TAG = "fenvirix";


    /**
     * Index of the last ad shown. getAds sets it to -1, so the next getAdsPosition call returns 0.
     */
    private int adsPosition = 0;

    public MainSnaFragment() {
        mHandler = new Handler();
        handler = new Handler();
    }

    RadioDataShow radioDataShow;


    /**
     * Static, so these always refer to the views of the most recently created view of any instance
     * of this fragment.
     */
    public static TextView tvMovie, tvRadio, tvTvSeries, tvLive;
    public static ImageView ivMovie, ivRadio, ivTvSeries, ivLive;


    /**
     * Static like the labels above; handleMovieError hides it when a request fails.
     */
    public static Button playButton;
    private TextView movieTitle, movieRating, movieCategory, movieDuration, movieTags, contentRating;
    private AppCompatImageButton favoriteButton, trailerButton;
    private ImageView movieImage;
    private RelativeLayout rlImageContainer;
    private RelativeLayout llLive, llRadio, llSeries, llMovie;

    private ProgressBar watchedDuration;
    private Movie movie;
    private String movieId;
    private Disposable disposable;
    /**
     * Features in rotation order. onShowData appends to it and no code here clears it.
     */
    List<Feature> movieList;
    Disposable adsDisposable, movieDisposable;
    LiveDataShow liveDataShow;
    /**
     * Ads of type 1 only, appended by getAds and cycled through by getAdsPosition.
     */
    List<HomeAdsModel> homeAdsList;
    /**
     * Carries the rotation steps and setData's delayed task. onDestroy drops everything pending on
     * it.
     */
    Handler handlerMovies;
    String imageUrl;
    /**
     * Index of the feature the rotation last wrapped to or started from. onShowData sets it to the
     * last index, and the wrap branch resets it there.
     */
    private int currentImageIndex;
    /**
     * Feature currently on screen; playMovie opens its details.
     */
    private Feature feature;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingsViewModel(getActivity());
        movieList = new ArrayList<>();
        homeAdsList = new ArrayList<>();
        handlerMovies = new Handler();
        handler.post(runnable);
        HelperUtils.initDisplaySize(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_dashboard_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed before getAds below and by every later request and database lookup.
        repo = AppRepository.getInstance(getContext());
        movieTitle = view.findViewById(R.id.title);

        rlImageContainer = view.findViewById(R.id.rlImageContainer);
        ViewGroup.LayoutParams layoutParams2 = rlImageContainer.getLayoutParams();
        // The params objects are changed in place before layout. Height is screen height / 2.4 and
        // width is screen width / 2.4, so a 1920×1080 screen gives an 800×450 container.
        layoutParams2.height = (int) (HelperUtils.DEVICE_SCREEN_HEIGHT / 2.4);
        layoutParams2 = rlImageContainer.getLayoutParams();
        layoutParams2.width = (int) (HelperUtils.DEVICE_SCREEN_WIDTH / 2.4);

        movieImage = view.findViewById(R.id.image);
        layoutParams2 = movieImage.getLayoutParams();
        // The poster takes the same height as the container. Its width is screen width / 6.2, so
        // 1920 / 6.2 = 309.67 truncates to 309 px; the progress bar below gets the same width.
        layoutParams2.height = (int) (HelperUtils.DEVICE_SCREEN_HEIGHT / 2.4);

        ViewGroup.LayoutParams layoutParams3 = movieImage.getLayoutParams();
        layoutParams3.width = (int) (HelperUtils.DEVICE_SCREEN_WIDTH / 6.2);

        watchedDuration = view.findViewById(R.id.pb_watched_duration);
        layoutParams3 = watchedDuration.getLayoutParams();
        layoutParams3.width = (int) (HelperUtils.DEVICE_SCREEN_WIDTH / 6.2);

        movieRating = view.findViewById(R.id.rating);

        playButton = view.findViewById(R.id.button_play);
        contentRating = view.findViewById(R.id.content_rating);


        movieTags = view.findViewById(R.id.tags);
        movieCategory = view.findViewById(R.id.category);

        movieDuration = view.findViewById(R.id.duration);

        favoriteButton = view.findViewById(R.id.button_favorite);
        llLive = view.findViewById(R.id.llLive);
        trailerButton = view.findViewById(R.id.button_trailer);
        tvLive = view.findViewById(R.id.tvLive);
        tvMovie = view.findViewById(R.id.tvMovie);
        tvTvSeries = view.findViewById(R.id.tvTvSeries);
        tvRadio = view.findViewById(R.id.tvRadio);
        // When the stored language is "ar", pressing left on Play moves focus to the view with id
        // movies_tab.
        if (repo.getLanguage().equals("ar")) {
            playButton.setNextFocusLeftId(R.id.movies_tab);
        }
        ivRadio = view.findViewById(R.id.ivRadio);
        ivTvSeries = view.findViewById(R.id.ivTvSeries);
        ivMovie = view.findViewById(R.id.ivMovie);
        ivLive = view.findViewById(R.id.ivLive);
        llMovie = view.findViewById(R.id.llMovie);
        llSeries = view.findViewById(R.id.llSeries);
        llRadio = view.findViewById(R.id.llRadio);
        background = view.findViewById(R.id.background);
        // Asynchronous: results come back on the main thread after the view setup and listener
        // wiring below have finished.
        getAds();

        try {
            // Each callback is kept only if the host implements that interface. Otherwise the live
            // or radio clicks do nothing.
            if (getActivity() instanceof LiveDataShow) {
                liveDataShow = (LiveDataShow) getActivity();
            }
            if (getActivity() instanceof RadioDataShow) {

                radioDataShow = (RadioDataShow) getActivity();
            }

        } catch (Exception e) {
            e.printStackTrace();
            GoogleLogUtils.logMSG("MainSnaFragment : ", ", instanceof exception: " + e.getLocalizedMessage(), "", "", "", "");

        }
        setBackgroundColor(getActivity());

        onClick();
    }

    /**
     * All bindings sit in one try block, so an exception from any of them skips the listeners
     * after it and is logged.
     */
    private void onClick() {
        GoogleLogUtils.logMSG("MainSnaFragment : ", ", onClick: ", "", "", "", "");
        try {
            // Play turns yellow (#F5C518) while focused and white otherwise, with black text. Both
            // branches reset MainActivity.ctvMovie's background.
            playButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        playButton.setTextColor(Color.BLACK);
                        playButton.setBackgroundResource(R.drawable.bg_white_watch);
                        playButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F5C518")));

                        MainActivity.ctvMovie.setBackground(getResources().getDrawable(R.drawable.button_main_text));

                    } else {
                        playButton.setTextColor(Color.BLACK);
                        playButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                        playButton.setBackgroundResource(R.drawable.bg_white_watch);
                        MainActivity.ctvMovie.setBackground(getResources().getDrawable(R.drawable.button_main_text));

                    }
                }
            });
            // On focus, the container gets the focus drawable, the label text turns white and the
            // icon is tinted white with SRC_IN, which keeps the icon's shape and alpha. On blur,
            // these go back to transparent and black. The other three labels follow the same
            // pattern.
            tvLive.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        llLive.setBackgroundResource(R.drawable.dashboard_btn_focus);

                    } else {
                        llLive.setBackgroundColor(Color.TRANSPARENT);
                    }
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvLive, b);
                    ivLive.setColorFilter(b ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);
                }
            });
            tvMovie.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {

                        llMovie.setBackgroundResource(R.drawable.dashboard_btn_focus);
                    } else {
                        llMovie.setBackgroundColor(Color.TRANSPARENT);
                    }
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvMovie, b);
                    ivMovie.setColorFilter(b ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);

                }
            });
            tvTvSeries.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        llSeries.setBackgroundResource(R.drawable.dashboard_btn_focus);
                    } else {
                        llSeries.setBackgroundColor(Color.TRANSPARENT);
                    }
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvTvSeries, b);
                    ivTvSeries.setColorFilter(b ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);
                }
            });

            tvRadio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {

                        llRadio.setBackgroundResource(R.drawable.dashboard_btn_focus);
                    } else {
                        llRadio.setBackgroundColor(Color.TRANSPARENT);
                    }
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvRadio, b);
                    ivRadio.setColorFilter(b ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);

                }
            });


            // Toggles the favourite state of the movie last delivered to setMovie.
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favoriteMovie(view);
                }
            });
            // Resets both backgrounds before opening the details screen for the current feature.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.ctvMovie.setBackground(getResources().getDrawable(R.drawable.button_main_text));
                    playButton.setBackground(getResources().getDrawable(R.drawable.bg_white_watch));

                    playMovie(view);
                }
            });
            // The container and its label react the same way to a click: they style the label and
            // ask the host to show live content.
            llLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvLive, true);

                    if (liveDataShow != null) {
                        liveDataShow.onLiveData();
                    }

                }
            });
            tvLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvLive, true);

                    if (liveDataShow != null) {
                        liveDataShow.onLiveData();
                    }

                }
            });

            // Radio clicks call onLiveRadioData on the host, when the host implements
            // RadioDataShow.
            llRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvRadio, true);

                    if (radioDataShow != null) {
                        radioDataShow.onLiveRadioData();
                    }

                }
            });
            tvRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvRadio, true);

                    if (radioDataShow != null) {
                        radioDataShow.onLiveRadioData();
                    }

                }
            });
            // Movie clicks, from the label or its container, open MovieGridActivity.
            tvMovie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvMovie, true);

                    Intent movieIntent = new Intent(getActivity(), MovieGridActivity.class);
                    startActivity(movieIntent);

                }
            });
            llMovie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvMovie, true);

                    Intent movieIntent = new Intent(getActivity(), MovieGridActivity.class);
                    startActivity(movieIntent);

                }
            });
            // Series clicks, from the container or its label, open SeriesGridActivity.
            llSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvTvSeries, true);

                    Intent movieIntent = new Intent(getActivity(), SeriesGridActivity.class);
                    startActivity(movieIntent);

                }
            });
            tvTvSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setBackgroundColor(getActivity());
                    setBackgroundDrawable(tvTvSeries, true);

                    Intent movieIntent = new Intent(getActivity(), SeriesGridActivity.class);
                    startActivity(movieIntent);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            GoogleLogUtils.logMSG("MainSnaFragment : ", ", onClick exception: " + e.getLocalizedMessage(), "", "", "", "");
        }
    }

    /**
     * Implemented by the host activity to show live channels. onViewCreated picks it up with an
     * instanceof check.
     */
    public interface LiveDataShow {

        void onLiveData();

    }

    /**
     * Implemented by the host activity to show radio. It is picked up the same way as
     * LiveDataShow.
     */
    public interface RadioDataShow {

        void onLiveRadioData();

    }

    /**
     * Loads the cover into the background with default_movie_image as placeholder and error image,
     * and only while an activity is present. It then schedules a 10-second task on handlerMovies
     * that wraps moviePosition to 0 once it exceeds 4.
     */
    private void setData(String coverUrl) {
        System.out.println("!--!coverUrl = " + coverUrl);
        if (getActivity() != null) {
            Glide.with(getActivity())
                    .load(coverUrl)
                    .apply(RequestOptions.placeholderOf(R.drawable.default_movie_image).error(R.drawable.default_movie_image))

                    .into(background);
        }


        handlerMovies.postDelayed(new Runnable() {
            @Override
            public void run() {
                {

                    if (moviePosition > 4) {
                        moviePosition = 0;
                    }
                }
            }
        }, 10000);


    }

    /**
     * Resets ctvMovie's background, then makes the label white when focused and black otherwise.
     * Any exception is printed and ignored.
     */
    void setBackgroundDrawable(TextView label, boolean focused) {
        try {
            MainActivity.ctvMovie.setBackground(getResources().getDrawable(R.drawable.button_main_text));
            label.setTextColor(focused ? Color.WHITE : Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (disposable != null) {
            disposable.dispose();
        }
    }

    public interface OnMovieLoadedListener {
        void loadImage(String imageUrl);
    }

    /**
     * Called on each rotation step with the image path of the feature being moved to.
     */
    public interface OnImageLoadedListener {
        void loadImageLoad(String imageUrl);
    }

    /**
     * Does nothing until the first feature is shown. The feature id is passed as a string extra
     * named movie_id.
     */
    public void playMovie(View view) {
        if (feature != null) {
            Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
            intent.putExtra("movie_id", String.valueOf(feature.getId()));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops pending rotation steps so none run after the fragment is destroyed, and the ads and
        // features still on their way, which would otherwise land in the lists of the fragment
        // shown again and start a second rotation.
        handlerMovies.removeCallbacksAndMessages(null);
        handler.removeCallbacks(runnable);
        if (adsDisposable != null) adsDisposable.dispose();
        if (movieDisposable != null) movieDisposable.dispose();
    }

    /**
     * Uses the movie from setMovie. Only IllegalStateException and ActivityNotFoundException from
     * the launch are turned into a toast.
     */
    public void playTrailer(View view) {

        try {
            TrailerActivity.launchActivity(getContext(), movie.getTrailerUrl());
        } catch (IllegalStateException | ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.message_youtube_app_failure, Toast.LENGTH_SHORT).show();
        }
    }

    public void liveTV(View view) {

    }

    /**
     * Chooses the action from the flag on the movie held here, then sets the icon to match the new
     * state.
     */
    public void favoriteMovie(View view) {

        if (movie.isFavorite()) {
            viewModel.unfavoriteMovie(movie);
            favoriteButton.setImageResource(R.drawable.ic_fav);

        } else {
            viewModel.favoriteMovie(movie);
            favoriteButton.setImageResource(R.drawable.ic_fav_filled);

        }
    }

    /**
     * Runs on the IO scheduler and delivers on the main thread. Both the success and the error
     * path go on to onShowData, so features still load when the ads request fails.
     */
    public void getAds() {
        adsDisposable = repo.getHomeAdsList("https://media-host.example/api/ads")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    List<HomeAdsModel> list = new ArrayList<>();

                    // -1 so the first getAdsPosition call increments to 0.
                    adsPosition = -1;


                    // Only ads whose type is 1 are kept; all others are dropped.
                    for (HomeAdsModel homeAdsModel : response) {
                        if (homeAdsModel.getType() == 1) {
                            list.add(homeAdsModel);
                        }
                    }
                    homeAdsList.addAll(list);

                    onShowData();

                }, error -> {
                    onShowData();
                });
    }

    /**
     * Requests the featured list with the activation code, the current date and the stored token.
     * The list is filtered and appended to movieList, and the rotation starts from the last entry.
     * Errors in the request go to handleMovieError; exceptions while setting it up are logged.
     */
    public void onShowData() {
        try {
            // The token is masked as *** in the log message.
            GoogleLogUtils.logMSG("MainSnaFragment :", ", code: " + SplashActivity.codeActive(getActivity()), ", currentDate: " + SplashActivity.usCurrentDate(), ",token: ***", "", "");
            movieDisposable = repo.getFeatureMovieList(SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {

                        GoogleLogUtils.logMSG("MainSnaFragment list---->>>>: " + list.size(), "", "", "", "", "");
                        // With the hide-content setting on, features whose rating appears in
                        // Constants.HIDDEN_CONTENT are left out.
                        if (settings.getHideContent()) {
                            for (Feature movie : list) {
                                String rating = movie.getRating();
                                if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(rating)) {
                                    movieList.add(movie);
                                }
                            }
                        } else {
                            movieList.addAll(list);
                        }
                        GoogleLogUtils.logMSG("MainSnaFragment movieList---->>>>: " + movieList.size(), ", list:" + "currentImageIndex: " + currentImageIndex, "", "", "", "");
                        // Set before the emptiness check, so an empty list leaves the index at -1
                        // and nothing is shown. With 5 features, rotation starts at index 4.
                        currentImageIndex = movieList.size() - 1;
                        if (!movieList.isEmpty()) {
                            setFeatureMovieData(movieList, currentImageIndex);
                        }
                        Log.d("LLLLLLLL", "onShowData: ");

                    }, this::handleMovieError);
        } catch (Exception e) {
            e.printStackTrace();
            GoogleLogUtils.logMSG("MainSnaFragment error---->>>>: " + e.getLocalizedMessage(), "", "", "", "", "");
        }
    }

    /**
     * Fades alpha from 0 to 1 over 1000 ms. fillAfter keeps the final alpha once the animation
     * ends.
     */
    private void fadeIn(View view) {
        try {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(1000);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades alpha from 1 to 0 over 1000 ms. fillAfter keeps the view transparent until the next
     * fadeIn.
     */
    private void fadeOut(View view) {
        try {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One rotation step. It shows the feature at currentImageIndex, picks the background, updates
     * progress and text, requests the full movie, and schedules the next step for the index below.
     * Each step schedules the next one, so a return before that point stops the rotation.
     */
    private void setFeatureMovieData(List<Feature> featureList, int currentImageIndex) {


        // Assigned before the view check, so Play targets this feature even if the rest of the
        // method returns early.
        feature = featureList.get(currentImageIndex);
        // Returns when the text views are not bound, which also ends the rotation because the next
        // step is never scheduled.
        if (movieTitle == null || movieRating == null || movieCategory == null || movieTags == null) {
            return;
        }
        // Stays true only when an ad file was found; this decides whether the view counter is
        // reported.
        Boolean isAds = true;
        // Advances on every step, even with no ads, so with 3 ads the steps show ads 0, 1, 2, 0,
        // and so on.
        int position = getAdsPosition();
        String file = null;
        if (!homeAdsList.isEmpty()) {
            file = homeAdsList.get(position).getFile();
        }

        // With no ads, or an ad whose file is null, the feature's banner is used and no ad view is
        // counted.
        if (file == null) {
            file = feature.getBannerImage();
            isAds = false;

        }
        // A detached fragment stops here, which also ends the rotation.
        if (!isFragmentAttached) return;
        try {


            // The poster loads with app_background as placeholder and error image, and fades in
            // while it loads.
            if (feature.getImagePath() != null) {
                if (getContext() != null) {
                    Glide.with(getContext())
                            .load(feature.getImagePath())
                            .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.app_background))
                            .error(R.drawable.app_background)
                            .placeholder(R.drawable.app_background)
                            .into(movieImage);

                    fadeIn(movieImage);
                }
            }


            // Loads the background with center-crop and the same placeholder and error image as
            // the poster.
            if (file != null) {
                if (getContext() != null) {
                    Boolean finalIsAds = isAds;
                    Glide.with(getContext())
                            .load(file)
                            .centerCrop()
                            .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.app_background))
                            .error(R.drawable.app_background)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide show the error drawable as usual.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The ad view is reported only after its image is actually
                                    // ready. It uses the position captured for this step, and the
                                    // result is only logged on error.
                                    if (finalIsAds) {
                                        repo.setAdsCounter(homeAdsList.get(position).getId())
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(counted -> {
                                                }, throwable -> Log.e(TAG, String.valueOf(throwable.getMessage())));
                                    }
                                    // Returning false lets Glide still set the drawable on the
                                    // background.
                                    return false;
                                }
                            })
                            .into(background);


                    fadeIn(background);


                }

            }

        } catch (Exception e) {
            // Exceptions here are swallowed, so the progress, text and next-step scheduling below
            // still run.
            e.fillInStackTrace();
        }

        try {
            // Progress comes from the local copy. For example, 1,800,000 viewed of 5,400,000 total
            // gives 33.33, which truncates to 33. This is skipped when the total is 0.
            Movie movie = repo.getMovieFromDatabase(feature.getId());
            if (movie != null) {

                if (movie.getTotalDuration() != 0) {
                    double viewedDuration = movie.getDurationViewed();
                    double totalDuration = movie.getTotalDuration();
                    double result = (viewedDuration / totalDuration * 100);
                    Integer durationViewed = (int) (result);
                    watchedDuration.setProgress(durationViewed);
                    watchedDuration.setVisibility(View.VISIBLE);
                }


            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        // Provisional title and rating from the feature list. setMovie overwrites them when the
        // details arrive.
        movieTitle.setText(feature.getTitle());
        movieRating.setText(feature.getRating());
        // The feature's movie, for the Favourite button (and its details), arrives through setMovie.
        disposable = viewModel.getMovie(String.valueOf(feature.getId()), SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMovie, this::handleMovieError);

        // Every 10 seconds step back to the previous feature, wrapping around to the last one.
        int finalCurrentImageIndex = currentImageIndex - 1;
        // With 3 features, indices run 2, 1, 0; the captured index then becomes -1 and the else
        // branch wraps back to 2. The listener gets the image path of the feature being moved to
        // in either branch.
        handlerMovies.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finalCurrentImageIndex >= 0) {

                    setFeatureMovieData(featureList, finalCurrentImageIndex);
                    String.format(Locale.ENGLISH, "%slist/features/banner", getContext().getString(R.string.api_link), featureList.get(finalCurrentImageIndex).getId());
                    String imagePath = featureList.get(finalCurrentImageIndex).imagePath;
                    onImageLoadedListener.loadImageLoad(imagePath);

                } else {
                    int lastIndex = featureList.size() - 1;
                    MainSnaFragment.this.currentImageIndex = lastIndex;
                    String.format(Locale.ENGLISH, "%slist/features/banner", getContext().getString(R.string.api_link), featureList.get(lastIndex).getId());
                    String imagePath = featureList.get(lastIndex).imagePath;
                    onImageLoadedListener.loadImageLoad(imagePath);
                    setFeatureMovieData(featureList, lastIndex);


                }
                // Scheduled when the step runs, at about the same time as the next step's
                // 10-second delay. The images fade out at 9 s and the next ones fade in at 10 s.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        {
                            fadeOut(background);
                            fadeOut(movieImage);

                        }
                    }
                }, 9000);
            }
        }, 10000);
    }

    /**
     * Receives the full movie for the current feature. It fills in the details, then merges the
     * database copy or inserts a new row.
     */
    public void setMovie(Movie result) {
        movie = result;
        movieId = String.valueOf(result.getId());
        // The tags are formatted before the view check, so a null tag list fails here even when
        // views are missing.
        String tags = formatTagString(result.getTags());

        if (movieTitle == null || movieRating == null || movieCategory == null || movieTags == null) {
            Log.d("khateb", "setMovie: null");
            return;
        }

        movieTitle.setText(movie.getTitle());
        movieRating.setText(movie.getRating());
        movieCategory.setText(formatCategoryString(movie.getCategoryList()));
        movieTags.setText(tags);
        // The duration is read in milliseconds. For example, 5,400,000 ms gives 1 hour (then
        // modulo 24) and 90 minutes, which modulo 60 is 30, shown as "01 H 30 Min".
        int hours = (int) ((movie.getDuration() / (1000 * 60 * 60)) % 24);
        int minutes = (int) ((movie.getDuration() / (1000 * 60)) % 60);
        int seconds = (int) movie.getDuration() / 1000 % 60;

        String timer = String.format(Locale.getDefault(), "%02d H %02d Min", hours, minutes);
        movieDuration.setText(timer);
        contentRating.setText(movie.getContentRating());


        // Reloads the poster from the details. When a poster path exists, setData puts the movie's
        // image path on the background.
        if (movie.getImagePath() != null) {
            if (getContext() != null) {
                RequestOptions options = new RequestOptions()
                        .error(R.drawable.default_movie_image);
                Glide.with(movieImage.getContext()).load(movie.getImagePath()).apply(options).into(movieImage);

                if (movie.getPosterImagePath() != null) {

                    setData(movie.getImagePath());
                }
            }
        }

        // An existing row supplies the favourite icon, ended flag, progress and durations for the
        // fresh record. The record is then stamped with the current time as its last event and
        // saved. A new movie is inserted and shown as not favourite.
        Movie movieFromDb = viewModel.getMovieFromDatabase(movie.getId());

        if (movieFromDb != null) {
            if (movieFromDb.isFavorite()) {
                favoriteButton.setImageResource(R.drawable.ic_fav_filled);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_fav);
            }

            movie.setEnded(movieFromDb.isEnded());

            if (movieFromDb.getTotalDuration() != 0) {
                double viewedDuration = movieFromDb.getDurationViewed();
                double totalDuration = movieFromDb.getTotalDuration();
                double percent = (viewedDuration / totalDuration * 100);
                Integer durationViewed = (int) (percent);
                watchedDuration.setProgress(durationViewed);
                watchedDuration.setVisibility(View.VISIBLE);
            }

            movie.setIsFavorite(movieFromDb.isFavorite());
            movie.setDurationViewed(movieFromDb.getDurationViewed());
            movie.setTotalDuration(movieFromDb.getTotalDuration());
            movie.setLastEvent(Calendar.getInstance().getTime());

            viewModel.update(movie);
        } else {
            viewModel.insertMovie(movie);
            favoriteButton.setImageResource(R.drawable.ic_fav);
        }
    }

    /**
     * Shared error handler for the feature list and movie details requests. It hides Play, shows a
     * toast and logs the message, which String.valueOf writes as "null" when it is absent.
     */
    public void handleMovieError(Throwable t) {
        playButton.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), R.string.message_movie_failure, Toast.LENGTH_SHORT).show();
        Log.i(TAG, String.valueOf(t.getMessage()));
    }

    /**
     * Joins tag names with " | ", using the Arabic names when the language is "ar". For example,
     * [Action, Drama] gives "Action | Drama", and an empty list gives "". The break on the last
     * item avoids a trailing separator.
     */
    public String formatTagString(List<Tag> tagList) {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < tagList.size(); i++) {
            if (viewModel.getLanguage().equals("ar")) {
                tags.append(tagList.get(i).getNameAr());
            } else {
                tags.append(tagList.get(i).getName());
            }
            if (i == tagList.size() - 1) {
                break;
            }
            tags.append(" | ");
        }
        return tags.toString();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity.ctvMovie.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentAttached) return;
                if (MainActivity.isMainFragmentFocusOn) {
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvLive.requestFocus();
                            MainActivity.isMainFragmentFocusOn = false;
                        }
                    });
                }
            }
        }, 2000);
        setBackgroundColor(getActivity());

        // Refreshes the progress bar from the database when coming back, for the movie already
        // loaded. This is skipped when no total duration is stored.
        if (movie != null) {
            Movie movieFromDb = viewModel.getMovieFromDatabase(movie.getId());
            if (movieFromDb != null && movieFromDb.getTotalDuration() != 0) {
                double viewedDuration = movieFromDb.getDurationViewed();
                double totalDuration = movieFromDb.getTotalDuration();
                double result = (viewedDuration / totalDuration * 100);
                Integer durationViewed = (int) (result);
                watchedDuration.setProgress(durationViewed);
                watchedDuration.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Returns the single category name, in Arabic when the language is "ar", always followed by "
     * | ", as in "Drama | ".
     */
    public String formatCategoryString(Category tagList) {
        StringBuilder category = new StringBuilder();

        if (viewModel.getLanguage().equals("ar")) {
            category.append(tagList.getCategoryAr());
        } else {
            category.append(tagList.getCategory());
        }

        category.append(" | ");

        return category.toString();
    }


    /**
     * Starts PlayerActivity with the id, stream URL and subtitle URL of the movie last given to
     * setMovie.
     */
    private void launchMovie() {
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("movie_id", movieId);
        intent.putExtra("movie_url", movie.getUrl());
        intent.putExtra("movie_subtitle", movie.getSubtitleUrl());
        startActivity(intent);
    }

    /**
     * The movie starts only if AdsActivity returns RESULT_OK through the launcher below.
     */
    private void launchAdsPlayer() {
        Intent intent = new Intent(requireActivity(), AdsActivity.class);
        activityResultLauncher.launch(intent);
    }

    /**
     * Registered during field initialisation, because the Activity Result API requires
     * registration before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    launchMovie();
                }
            });

    @Override
    public void onPasswordSuccess() {
        launchAdsPlayer();
    }

    @Override
    public void onsetFocus() {

    }

    @Override
    public void onPasswordFailure() {
        Util.createDialog(getContext(), "Wrong PIN", "Entered PIN is incorrect").show();
    }

    /**
     * Round-robin index into homeAdsList. Starting from -1 with 2 ads, it returns 0, 1, 0, 1. With
     * no ads it returns 0, and the caller checks for emptiness before reading.
     */
    private int getAdsPosition() {
        adsPosition++;
        if (adsPosition >= homeAdsList.size()) {
            adsPosition = 0;
        }
        return adsPosition;
    }

    @Override
    public void onPasswordCancelled() {

    }
}
