/*
 * Runs the main dashboard screen for D-pad navigation. A row of checkable tabs (favorites, movies,
 * series, live, settings) swaps fragments in R.id.container when a tab gains focus or is clicked,
 * and the live tab instead fetches channel categories and starts another activity. The shared
 * flags isMovie and isSeries record which tab is active. The delayed movie rotation and the series
 * request check these flags before acting, so they do nothing once focus has moved on. Every
 * fragment swap goes through showFragment, which drops the swap while the activity is not resumed,
 * and onDestroy clears both handlers and disposes the stored subscriptions.
 */
package com.fenvirix.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvirix.app.channel.CategoryAndChannelHomeActivity;
import com.fenvirix.app.channel.CategoryListActivity;
import com.fenvirix.app.channel.ChannelHomeActivity;
import com.fenvirix.app.channel.ChannelRadioActivity;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.Feature;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.RegisterModel;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Video;
import com.fenvirix.app.movie.MainSnaFragment;
import com.fenvirix.app.movie.MovieDetailFragment;
import com.fenvirix.app.series.SeriesDetailFragment;
import com.fenvirix.app.series.SeriesGridActivity;
import com.fenvirix.app.settings.SettingsFragment;
import com.fenvirix.app.util.Constants;
import com.fenvirix.app.util.ExitDialog;
import com.fenvirix.app.util.ExitDialogListener;
import com.fenvirix.app.util.LocalHelper;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Implements both MainSnaFragment callbacks, so that fragment can hand control back here to open
 * live channels or radio.
 */
public class MainActivity extends AppCompatActivity implements  MainSnaFragment.LiveDataShow, MainSnaFragment.RadioDataShow {

    /**
     * Request code passed with the permission request and matched again in
     * onRequestPermissionsResult, so only this request's result can finish the activity.
     */
    private static final int STORAGE_PERMISSION_CODE = 200;
    private MainSnaFragment mainSnaFragment;
    private FavFragment favFragment;
    private CategoryListActivity categoryListActivity;
    String uuid;
    /**
     * Because these are static, they hold the tab views of whichever instance ran onCreate most
     * recently, and other code can reach them without an instance.
     */
    public static CheckedTextView ctvFav, ctvMovie, ctvSeries, ctvLive, ctvSettings;
    public static int i = 1;
    private ImageView background;
    private AppRepository repo;
    private Button btn;
    public FloatingActionButton mSearchFAB;
    /**
     * True only between onResume and onPause; showFragment ignores every swap while it is false.
     */
    boolean isVisible;
    private MovieDetailFragment movieDetailFragment;
    private SeriesDetailFragment seriesDetailFragment;
    private SettingsFragment settingsFragment;
    /**
     * movieList is read by the 10-second movie rotation. seriesList is filled by the first
     * successful series fetch and then reused on later focus of the series tab.
     */
    List<Feature> featureList;
    List<Movie> movieList;
    List<Series> seriesList;
    private SettingsViewModel settings;
    Disposable seriesDisposable,
            movieDisposable, channelDisposable, registerDisposable;
    /**
     * Fixed at 0, so the series tab always opens the first series in seriesList.
     */
    private final int seriesPosition = 0;
    public FocusListeners focusListeners;
    /**
     * Index of the next movie the rotation shows. It is reset to 0 once it exceeds 4, so the
     * rotation cycles through indices 0 to 4: after showing index 4 it holds 5, and the next run
     * resets it to 0.
     */
    private int moviePosition = 0;
    ImageView ivTrans;
    /**
     * Only one of these is true at a time. The movie and series focus handlers set them, and every
     * other tab clears both.
     */
    boolean isSeries = false, isMovie = true;
    /**
     * handlerMovies carries the delayed movie rotation and handlerSeries carries the delayed
     * re-show of the main fragment. Tabs clear these handlers so a late callback cannot replace
     * the fragment the user has just chosen.
     */
    Handler handlerSeries;
    Handler handlerMovies;
    /**
     * Checked only for the value 2. When the category list is in the container and movies gains
     * focus, that value makes the list be shown again.
     */
    public static int isCategoryFrg = 1;
    public static boolean isMainFragmentFocusOn = true;


    public void setFocusListener(FocusListeners focusListeners) {
        this.focusListeners = focusListeners;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored language is applied before setContentView, so whatever locale setLocal sets
        // is in place when the layout is inflated.
        repo = AppRepository.getInstance(this);
        GlobalUpdateChecker.checkRunnableMethod();
        LocalHelper.setLocal(repo.getLanguage(), this);
        setContentView(R.layout.activity_main_dashboard);
        favFragment = new FavFragment();
        handlerMovies = new Handler();
        handlerSeries = new Handler();
        movieList = new ArrayList<>();
        featureList = new ArrayList<>();
        seriesList = new ArrayList<>();
        // The request is asynchronous and onCreate carries on. The answer arrives in
        // onRequestPermissionsResult, which closes the activity on denial.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
        isMovie = true;
        mSearchFAB = findViewById(R.id.searchButton);


        // The id is generated once and persisted through repo, so later launches reuse the same
        // value instead of making a new one.
        if (repo.getUUID() != null) {
            uuid = repo.getUUID();
        } else {
            uuid = UUID.randomUUID().toString();
            repo.setUUID(uuid);
        }

        // The live tab shows this button and the movies, series, settings and favorites-focus
        // paths hide it, so it is visible mainly while live is selected.
        mSearchFAB.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                Intent mainIntent = new Intent(MainActivity.this, LiveSearchActivity.class);
                MainActivity.this.startActivity(mainIntent);
            }
        });

        settings = new SettingsViewModel(this);
        // Only the language callback acts. It saves and applies the language, then starts
        // SplashActivity with CLEAR_TASK and NEW_TASK, which removes this activity and the rest of
        // the task so everything is rebuilt under the new locale.
        settingsFragment = new SettingsFragment(new SettingsFragment.SettingsActionListener() {
            @Override
            public void onSaveParentalClick(boolean isParental) {

            }

            @Override
            public void onSavePinClick(String pin) {

            }

            @Override
            public void onSaveLanguageClick(String language) {
                repo.setLanguage(language);
                LocalHelper.setLocal(language, MainActivity.this);
                Intent mStartActivity = new Intent(MainActivity.this, SplashActivity.class);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
            }

            @Override
            public void onAutoIntroSaveClick(boolean isPlay) {

            }

            @Override
            public void onClearCacheClick() {

            }
        });

        // Each time the movie fragment reports a loaded image, the next movie is scheduled 10
        // seconds later. That load reports again, so the callback keeps chaining for as long as
        // isMovie stays true. Tabs that clear handlerMovies cancel the pending step.
        movieDetailFragment = new MovieDetailFragment(new MovieDetailFragment.OnMovieLoadedListener() {
            @Override
            public void loadImage(String s) {

                handlerMovies.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isMovie) {
                            if (moviePosition > 4)
                                moviePosition = 0;
                            // The post-increment shows the movie at the current index and advances
                            // the index for the next run. For example, a value of 3 shows
                            // movieList[3] and leaves 4.
                            movieDetailFragment.setMovie(String.valueOf(movieList.get(moviePosition++).getId()));
                        }
                    }
                }, 10000);
            }
        }, MainActivity.this);
        seriesDetailFragment = new SeriesDetailFragment(new SeriesDetailFragment.OnSeriesLoadedListener() {
            @Override
            public void loadImage(String url) {

            }
        }, MainActivity.this);
        // setSeries runs before the fragment's onCreate assigns its repo (showFragment commits later).
        seriesDetailFragment.repo = repo;

        // When the main fragment reports a loaded image, it is shown again 100 ms later on
        // handlerSeries. Clearing handlerSeries, as the movies tab and the other tabs do, drops a
        // pending re-show.
        mainSnaFragment = new MainSnaFragment(new MainSnaFragment.OnImageLoadedListener() {
            @Override
            public void loadImageLoad(String url) {
                handlerSeries.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFragment(R.id.container, mainSnaFragment, "MainFragment");
                    }
                }, 100);


            }
        }, MainActivity.this);
        // Used as a Fragment: passed to showFragment and matched with instanceof against the
        // container's content. Its handleError also receives errors from the live category
        // request.
        categoryListActivity = new CategoryListActivity();

        ctvFav = findViewById(R.id.favorite);
        ctvMovie = findViewById(R.id.movies_tab);
        ctvSeries = findViewById(R.id.series);
        ctvLive = findViewById(R.id.live);
        ctvSettings = findViewById(R.id.settings);
        // Only for the "ar" language, the left and right neighbours of movies, favorites and
        // settings are set explicitly, wrapping settings and favorites into each other, and up or
        // down from each goes to the play button. Other languages keep the layout's focus order.
        if (repo.getLanguage().equals("ar")) {
            ctvMovie.setNextFocusLeftId(R.id.favorite);
            ctvMovie.setNextFocusRightId(R.id.tvLive);
            ctvMovie.setNextFocusUpId(R.id.button_play);
            ctvMovie.setNextFocusDownId(R.id.button_play);

            ctvFav.setNextFocusLeftId(R.id.settings);
            ctvFav.setNextFocusRightId(R.id.movies_tab);
            ctvFav.setNextFocusUpId(R.id.button_play);
            ctvFav.setNextFocusDownId(R.id.button_play);

            ctvSettings.setNextFocusLeftId(R.id.tvLive);
            ctvSettings.setNextFocusRightId(R.id.favorite);
            ctvSettings.setNextFocusUpId(R.id.button_play);
            ctvSettings.setNextFocusDownId(R.id.button_play);
        }
        ivTrans = findViewById(R.id.iv_trans);
        background = findViewById(R.id.background);
        // Clicking favorites marks only that tab as checked, collects the favorite movies and then
        // the favorite series, shows the favorites fragment with them and cancels both pending
        // handlers.
        ctvFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ctvMovie.setChecked(false);
                ctvMovie.setBackground(getResources().getDrawable(R.drawable.button_main_text));
                ctvFav.setBackground(getResources().getDrawable(R.drawable.button));
                ctvMovie.setBackgroundColor(Color.TRANSPARENT);
                isSeries = false;
                isMovie = false;
                ctvFav.setChecked(true);
                ivTrans.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                ctvMovie.setChecked(false);
                ctvLive.setChecked(false);
                ctvSeries.setChecked(false);
                ctvSettings.setChecked(false);
                background.setImageDrawable(null);
                List<Video> videos = new ArrayList<>();
                // With hide-content on, any item whose rating is listed in
                // Constants.HIDDEN_CONTENT is skipped. Otherwise every favorite is added, movies
                // first and then series.
                if (settings.getHideContent()) {
                    List<Movie> movies = repo.getAllFavoriteMovies();
                    for (Video video : movies) {
                        String rating = video.getContentRating();
                        if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(rating))
                            videos.add(video);
                    }
                    List<Series> seriesList = repo.getAllFavoriteSeries();
                    for (Video video : seriesList) {
                        String rating = video.getContentRating();
                        if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(rating))
                            videos.add(video);
                    }
                } else {
                    videos.addAll(repo.getAllFavoriteMovies());
                    videos.addAll(repo.getAllFavoriteSeries());
                }
                showFragment(R.id.container, favFragment, "FavFragment");
                favFragment.setItems(videos);
                // Clearing both handlers here keeps a pending movie rotation or main-fragment
                // re-show from replacing the favorites fragment that has just been shown.
                handlerSeries.removeCallbacksAndMessages(null);
                handlerMovies.removeCallbacksAndMessages(null);
            }
        });
        // Clicking settings marks only that tab, hides the search button, cancels pending handlers
        // and shows the settings fragment.
        ctvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ctvMovie.setBackgroundColor(Color.TRANSPARENT);
                ctvFav.setBackgroundColor(Color.TRANSPARENT);
                isSeries = false;
                isMovie = false;
                ivTrans.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                mSearchFAB.hide();
                ctvFav.setChecked(false);
                ctvMovie.setChecked(false);
                ctvLive.setChecked(false);
                ctvSeries.setChecked(false);
                ctvSettings.setChecked(true);
                background.setImageDrawable(null);
                handlerSeries.removeCallbacksAndMessages(null);
                handlerMovies.removeCallbacksAndMessages(null);
                showFragment(R.id.container, settingsFragment, "SettingsFragment");
            }
        });

        // Focus on favorites repeats the click path, so moving onto the tab with the D-pad already
        // shows the favorites without a press, and this path also hides the search button.
        ctvFav.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused == true) {
                    ctvMovie.setBackground(getResources().getDrawable(R.drawable.button_main_text));
                    ctvMovie.setChecked(false);
                    ctvMovie.setBackgroundColor(Color.TRANSPARENT);
                    ctvFav.setBackground(getResources().getDrawable(R.drawable.button));
                    isSeries = false;
                    isMovie = false;
                    ctvFav.setChecked(true);
                    ivTrans.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    mSearchFAB.hide();
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(false);
                    ctvSeries.setChecked(false);
                    ctvSettings.setChecked(false);
                    background.setImageDrawable(null);
                    List<Video> videos = new ArrayList<>();
                    if (settings.getHideContent()) {
                        List<Movie> movies = repo.getAllFavoriteMovies();
                        for (Video video : movies) {
                            String rating = video.getContentRating();
                            if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(rating))
                                videos.add(video);
                        }
                        List<Series> seriesList = repo.getAllFavoriteSeries();
                        for (Video video : seriesList) {
                            String rating = video.getContentRating();
                            if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(rating))
                                videos.add(video);
                        }
                    } else {
                        videos.addAll(repo.getAllFavoriteMovies());
                        videos.addAll(repo.getAllFavoriteSeries());
                    }
                    showFragment(R.id.container, favFragment, "FavFragment");
                    favFragment.setItems(videos);
                    handlerSeries.removeCallbacksAndMessages(null);
                    handlerMovies.removeCallbacksAndMessages(null);
                }
            }
        });
        // While settings has focus it uses the button drawable and shows the settings fragment.
        // When focus leaves, it returns to the plain tab drawable.
        ctvSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {

                    isSeries = false;
                    isMovie = false;
                    ctvMovie.setBackgroundColor(Color.TRANSPARENT);
                    ctvFav.setBackgroundColor(Color.TRANSPARENT);
                    ivTrans.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    mSearchFAB.hide();
                    ctvFav.setChecked(false);
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(false);
                    ctvSeries.setChecked(false);
                    ctvSettings.setChecked(true);
                    ctvSettings.setBackground(getResources().getDrawable(R.drawable.button));
                    background.setImageDrawable(null);
                    handlerSeries.removeCallbacksAndMessages(null);
                    handlerMovies.removeCallbacksAndMessages(null);
                    showFragment(R.id.container, settingsFragment, "SettingsFragment");
                } else {
                    ctvSettings.setBackground(getResources().getDrawable(R.drawable.button_main_text));
                }
            }
        });
        // Fetches the channel categories off the main thread and handles the result on it. A
        // non-empty list opens the channel screen with the whole list, its first entry as the
        // selected category and position 0. An empty list does nothing, and an error shows a
        // toast.
        ctvLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSeries = false;
                isMovie = false;
                mSearchFAB.show();
                ctvFav.setChecked(false);
                ctvMovie.setChecked(false);
                ctvLive.setChecked(true);
                ctvSeries.setChecked(false);
                ctvSettings.setChecked(false);
                background.setImageDrawable(null);
                ivTrans.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                handlerSeries.removeCallbacksAndMessages(null);
                handlerMovies.removeCallbacksAndMessages(null);
                channelDisposable = repo.getChannelCategoryList(SplashActivity.codeActive(MainActivity.this),
                        SplashActivity.usCurrentDate(), repo.getToken())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(cats -> {
                            if (!cats.isEmpty()) {
                                Intent intent = new Intent(MainActivity.this, CategoryAndChannelHomeActivity.class);
                                intent.putStringArrayListExtra("category_list", new ArrayList<>(cats));
                                intent.putExtra("category_id", cats.get(0));
                                intent.putExtra("position", 0);
                                intent.putExtra("name", Util.LIVE_TV);
                                startActivity(intent);
                            }
                        }, throwable -> {
                            Toast.makeText(MainActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
                        });
            }
        });
        // Focus on live runs the same category request as the click, but errors go to
        // categoryListActivity.handleError instead of a toast.
        ctvLive.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    isSeries = false;
                    isMovie = false;
                    mSearchFAB.show();
                    ctvFav.setChecked(false);
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(true);
                    ctvSeries.setChecked(false);
                    ctvSettings.setChecked(false);
                    background.setVisibility(View.GONE);
                    background.setImageDrawable(null);
                    ivTrans.setVisibility(View.GONE);
                    handlerSeries.removeCallbacksAndMessages(null);
                    handlerMovies.removeCallbacksAndMessages(null);
                    channelDisposable = repo.getChannelCategoryList(SplashActivity.codeActive(MainActivity.this),
                            SplashActivity.usCurrentDate(), repo.getToken())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(cats -> {
                                if (!cats.isEmpty()) {
                                    Intent intent = new Intent(MainActivity.this, CategoryAndChannelHomeActivity.class);
                                    intent.putStringArrayListExtra("category_list", new ArrayList<>(cats));
                                    intent.putExtra("category_id", cats.get(0));
                                    intent.putExtra("position", 0);
                                    intent.putExtra("name", Util.LIVE_TV);
                                    startActivity(intent);
                                }
                            }, throwable -> {
                                categoryListActivity.handleError(throwable);
                            });
                }
            }
        });
        // The fragment in the container is read before acting. While the category list is showing,
        // focus does not switch to the main fragment. Focus loss re-shows whichever of the two is
        // present.
        ctvMovie.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
                if (hasFocus) {
                    if (frag instanceof CategoryListActivity) {
                        // Gaining focus with the category list present only re-shows it when
                        // isCategoryFrg is 2. Any other value leaves the container unchanged.
                        if (isCategoryFrg == 2) {
                            ctvMovie.setBackground(getResources().getDrawable(R.drawable.button));
                            showFragment(R.id.container, categoryListActivity, "CategoryFragment");
                        }
                    } else {
                        ctvMovie.requestFocus();
                        ctvMovie.setBackground(getResources().getDrawable(R.drawable.button));
                        // playButton is a static field of MainSnaFragment. It is restyled to white
                        // with black text each time the movies tab gains focus.
                        MainSnaFragment.playButton.setTextColor(Color.BLACK);
                        MainSnaFragment.playButton.setBackgroundResource(R.drawable.bg_white_watch);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MainSnaFragment.playButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                        }
                        ctvFav.setChecked(false);
                        ctvMovie.setChecked(true);
                        ctvFav.setBackgroundColor(Color.TRANSPARENT);
                        isSeries = false;
                        isMovie = true;
                        ivTrans.setVisibility(View.VISIBLE);
                        mSearchFAB.hide();
                        ctvFav.setChecked(false);
                        ctvMovie.setChecked(true);
                        ctvLive.setChecked(false);
                        ctvSeries.setChecked(false);
                        ctvSettings.setChecked(false);
                        // Only handlerSeries is cleared, so a movie rotation already pending on
                        // handlerMovies keeps running while movies is the active tab.
                        handlerSeries.removeCallbacksAndMessages(null);

                        showFragment(R.id.container, mainSnaFragment, "MainFragment");
                    }


                } else {
                    if (frag instanceof CategoryListActivity) {
                        showFragment(R.id.container, categoryListActivity, "CatFRAGMENT");
                    } else {
                        showFragment(R.id.container, mainSnaFragment, "MainFragment");
                    }
                }
            }
        });
        // On focus, series becomes the active tab and the movie rotation is cancelled. The list is
        // fetched only while seriesList is still empty.
        ctvSeries.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    isSeries = true;
                    isMovie = false;
                    mSearchFAB.hide();
                    ctvFav.setChecked(false);
                    ctvMovie.setChecked(false);
                    ctvLive.setChecked(false);
                    ctvSeries.setChecked(true);
                    ctvSettings.setChecked(false);
                    ivTrans.setVisibility(View.VISIBLE);
                    handlerMovies.removeCallbacksAndMessages(null);
                    // Emptiness stands for "not fetched yet". If a fetch returns nothing or
                    // hide-content filters out everything, the list stays empty and the next focus
                    // fetches again.
                    if (seriesList.isEmpty()) {
                        seriesDisposable = repo.getSeriesList(SplashActivity.codeActive(MainActivity.this),
                                SplashActivity.usCurrentDate(), repo.getToken())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(fetchedSeries -> {
                                    // A null result adds nothing and shows nothing. Series rated
                                    // in Constants.HIDDEN_CONTENT are left out when hide-content
                                    // is on.
                                    if (fetchedSeries != null) {
                                        if (settings.getHideContent()) {
                                            for (Series series : fetchedSeries) {
                                                String rating = series.getContentRating();
                                                if (!Arrays.asList(Constants.HIDDEN_CONTENT).contains(rating))
                                                    seriesList.add(series);
                                            }
                                        } else
                                            seriesList.addAll(fetchedSeries);
                                        // isSeries is checked again because focus may have moved
                                        // to another tab while the request was running. An empty
                                        // list (or all of it hidden) leaves no series to show.
                                        if (isSeries && !seriesList.isEmpty()) {
                                            showFragment(R.id.container, seriesDetailFragment, "SeriesFragment");
                                            // The detail fragment receives the id of the series at
                                            // seriesPosition, as a string.
                                            seriesDetailFragment.setSeries(String.valueOf(seriesList.get(seriesPosition).getId()));
                                        }
                                    }
                                }, throwable -> {
                                    Toast.makeText(MainActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
                                });
                    } else {
                        // The list is already filled, so the stored series are reused without
                        // another request, again only while series is still the active tab.
                        if (isSeries) {
                            showFragment(R.id.container, seriesDetailFragment, "SeriesFragment");
                            seriesDetailFragment.setSeries(String.valueOf(seriesList.get(seriesPosition).getId()));
                        }
                    }
                }
            }
        });
        // A stored active code is preferred. Otherwise the wlan0 hardware address is used with its
        // colons removed, for example 0A:1B:2C:3D:4E:5F becomes 0A1B2C3D4E5F.
        String mac = "";
        if (repo.getActiveCode() != null) {
            mac = repo.getActiveCode();
        } else {
            mac = getMacAddress();
            mac = mac.replace(":", "");
        }
        RegisterModel registerModel = new RegisterModel();
        registerModel.setAppVersion(String.valueOf(-1));
        registerModel.setMac(mac);
        registerModel.setAndroidVersion(Build.VERSION.RELEASE);

    }

    /**
     * Scans the network interfaces for the first one named wlan0, ignoring case. If that interface
     * reports no hardware address, it returns an empty string. If no interface matches or the
     * lookup throws, it returns the fixed default string at the end.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macBuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // Formatting a Byte with %X treats a negative value as unsigned within 8 bits,
                    // so the byte -1 becomes "FF:" and 10 becomes "0A:".
                    macBuilder.append(String.format("%02X:", b));
                }

                // Removes the trailing colon. A zero-length address skips this and returns an
                // empty string.
                if (macBuilder.length() > 0) {
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }
                return macBuilder.toString();
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        return "02:00:00:00:00:00";
    }


    /**
     * isVisible is set before showFragment, so the swap below is allowed. The main fragment is
     * restored only when movies was the active tab. After returning from a screen opened by the
     * live tab, isMovie is false and the container is left as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ctvMovie.setBackground(getResources().getDrawable(R.drawable.button));
        isVisible = true;
        if (isMovie) {
            ivTrans.setVisibility(View.VISIBLE);
            ctvFav.setChecked(false);
            ctvMovie.setChecked(true);
            ctvLive.setChecked(false);
            ctvSeries.setChecked(false);
            ctvSettings.setChecked(false);
            handlerSeries.removeCallbacksAndMessages(null);
            showFragment(R.id.container, mainSnaFragment, "MainFragment");
        }

    }

    /**
     * After this point showFragment drops swaps, including those from delayed handler callbacks or
     * late network results that arrive while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * On API 33 and above, both media permissions must be granted. Below that, only write access
     * to external storage is checked.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 (API level 33) and above
            return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            // For Android 12 (API level 32) and below
            return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 (API level 33) and above
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO
            }, STORAGE_PERMISSION_CODE);
        } else {
            // For Android 12 (API level 32) and below
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, STORAGE_PERMISSION_CODE);
        }
    }


    /**
     * Only the first result is examined. On API 33 and above, READ_MEDIA_IMAGES alone decides, and
     * an empty result array counts as a denial and closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, "Storage permission granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "Storage permission denied", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }


    /**
     * Returns without doing anything once the fragment manager is destroyed or the activity is not
     * resumed. Replace removes the current fragment, and no back stack entry is added, so the back
     * key is handled only by onBackPressed. The commit runs asynchronously.
     */
    private void showFragment(int container, Fragment frag, String fragTag) {
        if (getSupportFragmentManager().isDestroyed() || !isVisible)
            return;
        getSupportFragmentManager().beginTransaction().replace(container, frag).commit();
    }

    /**
     * Opens the channel list for the channels item and reports every item, including any other
     * item, as handled by returning true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() ==
                R.id.action_channels) {
            Intent mainIntent = new Intent(this, ChannelHomeActivity.class);
            startActivity(mainIntent);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consume the D-pad center release
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }


    /**
     * Marks movies as checked, restyles the play button, applies MainSnaFragment's background and
     * shows the main fragment. It does not change isMovie or isSeries.
     */
    public void launchMovies(View view) {
        ctvMovie.setBackground(getResources().getDrawable(R.drawable.button));
        ctvFav.setBackgroundColor(Color.TRANSPARENT);
        ctvMovie.setChecked(true);
        MainSnaFragment.playButton.setTextColor(Color.BLACK);
        MainSnaFragment.playButton.setBackgroundResource(R.drawable.bg_white_watch);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MainSnaFragment.playButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        }
        ctvFav.setChecked(false);
        MainSnaFragment.setBackgroundColor(MainActivity.this);
        showFragment(R.id.container, mainSnaFragment, "MainFragment");
    }

    public void launchSeries(View view) {
        startActivity(new Intent(MainActivity.this, SeriesGridActivity.class));
    }

    /**
     * Clears both handlers so no delayed callback runs against the finished activity, then
     * disposes each subscription that was stored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerMovies.removeCallbacksAndMessages(null);
        handlerSeries.removeCallbacksAndMessages(null);
        if (movieDisposable != null)
            movieDisposable.dispose();
        if (seriesDisposable != null)
            seriesDisposable.dispose();
        if (channelDisposable != null)
            channelDisposable.dispose();
        if (registerDisposable != null) {
            registerDisposable.dispose();
        }
    }

    /**
     * When the container holds anything other than the category list, favorites or settings,
     * including nothing at all, an exit dialog is shown. Answering yes closes every activity in
     * the task through finishAffinity. From those three fragments, back returns to the main
     * fragment instead.
     */
    @Override
    public void onBackPressed() {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if ((fragment == null || !(fragment instanceof CategoryListActivity)) && !(fragment instanceof FavFragment) && !(fragment instanceof SettingsFragment)) {
            ExitDialog dialog = new ExitDialog();
            dialog.setListener(new ExitDialogListener() {
                @Override
                public void onYesClick() {
                    MainActivity.super.onBackPressed();
                    MainActivity.this.finishAffinity();
                }

                @Override
                public void onNoClick() {

                }
            });
            dialog.show(getSupportFragmentManager(), "fragment_resume");
        } else {
            showFragment(R.id.container, mainSnaFragment, "MainFragment");
        }
    }

    /**
     * Called by MainSnaFragment. It clears both flags and pending handlers, then runs the same
     * category request as the live tab, with errors passed to categoryListActivity.handleError.
     */
    @Override
    public void onLiveData() {
        isSeries = false;
        isMovie = false;
        handlerSeries.removeCallbacksAndMessages(null);
        handlerMovies.removeCallbacksAndMessages(null);
        channelDisposable = repo.getChannelCategoryList(SplashActivity.codeActive(MainActivity.this),
                SplashActivity.usCurrentDate(), repo.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cats -> {
                    if (!cats.isEmpty()) {
                        Intent intent = new Intent(MainActivity.this, CategoryAndChannelHomeActivity.class);
                        intent.putStringArrayListExtra("category_list", new ArrayList<>(cats));
                        intent.putExtra("category_id", cats.get(0));
                        intent.putExtra("position", 0);
                        intent.putExtra("name", Util.LIVE_TV);
                        startActivity(intent);
                    }
                }, throwable -> {
                    categoryListActivity.handleError(throwable);
                });

    }

    /**
     * Called by MainSnaFragment to open the radio screen directly, without a request.
     */
    @Override
    public void onLiveRadioData() {
            startActivity(new Intent(this, ChannelRadioActivity.class));
    }
}
