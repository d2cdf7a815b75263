/*
 * Shows one movie's details and keeps the movie's record in the local database in step with it. A
 * caller attaches the fragment and calls setMovie with an id. The view model fetches the movie,
 * and the result comes back on the main thread to setMovie(Movie). That method fills the views,
 * loads the poster with Glide, passes the cover path to the listener, and merges favorite and
 * progress state from the database. The movie field set there gates the button handlers. Playback
 * goes through the password listener: a correct PIN opens the ads screen, and only an OK result
 * from it opens the player.
 */
package com.fenvirix.app.movie;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.PlayerActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.ads.AdsActivity;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.trailer.TrailerActivity;
import com.fenvirix.app.util.LocalHelper;
import com.fenvirix.app.util.PasswordDialogListener;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements PasswordDialogListener so a PIN dialog can report back; its success callback is the
 * only route in this class that leads to PlayerActivity.
 */
public class MovieDetailFragment extends Fragment implements PasswordDialogListener {

    private final String TAG = "fenvirix";
    private String movieId;
    private TextView contentRating;
    private TextView movieTitle;
    private TextView movieDescription;
    private ImageView movieImage;
    private TextView movieRating;
    private Button playButton;
    private TextView movieTags;
    private TextView movieCategory;
    private AppCompatImageButton favoriteButton;
    private AppCompatImageButton trailerButton;
    private TextView movieDuration;
    private ProgressBar watchedDuration;
    /**
     * Subscription for the fetch made by setMovie(String); each call replaces it, and onStop
     * disposes the latest one.
     */
    private Disposable disposable;
    private MovieViewModel viewModel;
    /**
     * Receives the cover image path after each movie load that has an image path.
     */
    private OnMovieLoadedListener onMovieLoadedListener;
    private AppRepository repo;
    /**
     * Follows onAttach and onDetach so setMovie(String) can return before requireContext, which
     * throws when the fragment has no host.
     */
    private boolean isFragmentAttached = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isFragmentAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isFragmentAttached = false;
    }

    public interface OnMovieLoadedListener {
        public void loadImage(String imagePath);
    }

    /**
     * Builds the view model at once from the given context, so onCreate keeps it instead of making
     * another.
     */
    public MovieDetailFragment(OnMovieLoadedListener onMovieLoadedListener, Context context) {
        this.onMovieLoadedListener = onMovieLoadedListener;
        viewModel = new MovieViewModel(context);
    }

    /**
     * Used by the platform when it recreates the fragment; onCreate then makes the view model and
     * the listener stays null.
     */
    public MovieDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null here only when the no-arg constructor was used.
        if (viewModel == null)
            viewModel = new MovieViewModel(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_movie_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passes the view model's language to LocalHelper for this context before any movie text
        // is set.
        LocalHelper.setLocal(viewModel.getLanguage(), this.getContext());

        repo = AppRepository.getInstance(getActivity());

        movieTitle = view.findViewById(R.id.title);
        movieDescription = view.findViewById(R.id.description);
        // Lets the description scroll within its view when the text is longer than the space it
        // has.
        movieDescription.setMovementMethod(new ScrollingMovementMethod());
        movieImage = view.findViewById(R.id.image);
        movieRating = view.findViewById(R.id.rating);
        playButton = view.findViewById(R.id.button_play);
        contentRating = view.findViewById(R.id.content_rating);
        movieTags = view.findViewById(R.id.tags);
        movieCategory = view.findViewById(R.id.category);
        movieDuration = view.findViewById(R.id.duration);
        favoriteButton = view.findViewById(R.id.button_favorite);
        trailerButton = view.findViewById(R.id.button_trailer);
        watchedDuration = view.findViewById(R.id.pb_watched_duration);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playMovie(view);
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteMovie(view);
            }
        });

    }

    /**
     * Null until setMovie runs. playMovie, playTrailer and favoriteMovie do nothing until then.
     */
    private Movie movie;

    @Override
    public void onStop() {
        // Disposing here drops a fetch still in flight when the screen stops, so its result does
        // not reach the views of a stopped fragment.
        super.onStop();
        if (disposable != null)
            disposable.dispose();
    }

    // region button click listeners
    public void playMovie(View v) {
        if (movie == null) return;

        // Stored because launchMovies sends it later, after the PIN and ads steps.
        movieId = String.valueOf(movie.getId());
        // Sends the id as a string under "movie_id", the same extra MovieListPageFragment uses to
        // open this screen.
        Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
        intent.putExtra("movie_id", String.valueOf(movie.getId()));
        startActivity(intent);


    }

    public void playTrailer(View v) {
        if (movie == null) return;
        // TrailerActivity.launchActivity may throw IllegalStateException or
        // ActivityNotFoundException; either one becomes a short toast instead of a crash.
        try {
            TrailerActivity.launchActivity(getContext(), movie.getTrailerUrl());

        } catch (IllegalStateException | ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.message_youtube_app_failure, Toast.LENGTH_SHORT).show();
        }

    }

    public void favoriteMovie(View v) {
        if (movie == null) return;

        // The action follows the in-memory flag, which setMovie copied from the database record;
        // the icon changes right away, without waiting on the view model.
        if (movie.isFavorite()) {
            viewModel.unfavoriteMovie(movie);

            favoriteButton.setImageResource(R.drawable.ic_fav);

        } else {
            viewModel.favoriteMovie(movie);

            favoriteButton.setImageResource(R.drawable.ic_fav_filled);

        }
    }
    // endregion

    public void setMovie(String movie_id) {
        // Returns before any fetch, so a call made while detached does nothing and is not retried.
        if (!isFragmentAttached) return;
        // Reassigns repo, then only logs whether the repo and its token exist; the fetch below
        // runs either way.
        if ((repo = AppRepository.getInstance(this.requireContext())) != null) {
            Log.e(TAG, "setMovie: MovieDetailFragment: getting repo... ");
            if (repo.getToken() != null) {
                Log.e(TAG, "setMovie: MovieDetailFragment: Token: present");
            } else
                Log.e(TAG, "setMovie: MovieDetailFragment: Token: null ");
        } else
            Log.e(TAG, "setMovie: MovieDetailFragment: repo is null ");

        // Results are observed on the main thread because setMovie(Movie) and handleMovieError
        // both touch views.
        disposable = viewModel.getMovie(movie_id, SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMovie, this::handleMovieError);
    }

    public void setMovie(Movie movieTmp) {

        // Stored before the view check below, so the button handlers have a movie even when this
        // method returns early.
        this.movie = movieTmp;

        // Tags stay null, which leaves the tags view blank, when the list is null or empty.
        String tags = null;
        if (movieTmp.getTags() != null && movie.getTags().size() != 0)
            tags = formatTagString(movie.getTags());

        // All these views are bound together in onViewCreated; if any is null, nothing is shown
        // and the database is not touched.
        if (movieTitle == null || movieDescription == null || movieRating == null || movieCategory == null || movieTags == null) {
            Log.d("jdoe", "setMovie: null");
            return;
        }
        movieTitle.setText(movie.getTitle());
        movieDescription.setText(movie.getDescription());
        movieRating.setText(movie.getRating());
        movieCategory.setText(formatCategoryString(movie));
        movieTags.setText(tags);

        // Treats the duration as milliseconds: 5,400,000 / 3,600,000 gives 1 hour, and 5,400,000 /
        // 60,000 = 90, 90 % 60 gives 30 minutes, so the text is "01 H 30 Min". Hours wrap at 24.
        int hours = (int) ((movie.getDuration() / (1000 * 60 * 60)) % 24);
        int minutes = (int) ((movie.getDuration() / (1000 * 60)) % 60);
        int seconds = (int) (movie.getDuration()) / 1000 % 60;

        String time = String.format(Locale.getDefault(), "%02d H %02d Min", hours, minutes);

        movieDuration.setText(time);
        contentRating.setText(movie.getContentRating());

        // Images load only when the movie has an image path and the fragment still has a context;
        // if a load fails, default_movie_image is shown.
        if (movie.getImagePath() != null && getContext() != null) {

            RequestOptions options = new RequestOptions()
                    .error(R.drawable.default_movie_image);

            // Both paths end up as movie.getImagePath(), so the poster view and the listener's
            // cover get the same URL.
            String image_path = String.format(Locale.ENGLISH, "%smovie/id/%d/image", getContext().getString(R.string.api_link), movie.getId());
            image_path = movie.getImagePath();

            String cover_image_path = String.format(Locale.ENGLISH, "%smovie/id/%d/cover", getContext().getString(R.string.api_link), movie.getId());
            cover_image_path = movie.getImagePath();

            Glide.with(movieImage.getContext())
                    .load(image_path)
                    .apply(options)
                    .into(movieImage);

            if (movie.getImagePath() != null) {
                onMovieLoadedListener.loadImage(cover_image_path);
            }

        }

        // Looks up the local record by id to carry over state kept on the device.
        Movie movieFromDb = viewModel.getMovieFromDatabase(movie.getId());

        if (movieFromDb != null) { // Check if the movie is on the database first

            if (movieFromDb.isFavorite()) { // Check if it's a favorite
                favoriteButton.setImageResource(R.drawable.ic_fav_filled);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_fav);
            }

            // Ended, favorite and the viewed and total durations come from the stored record, and
            // last event becomes now; update then saves the merged movie.
            movie.setEnded(movieFromDb.isEnded());

            // Skipped when the total is zero, which would divide by zero. For example, 1,800,000
            // viewed of 3,600,000 gives 50.0, so the bar shows 50.
            if (movieFromDb.getTotalDuration() != 0) {
                double progress = ((double) movieFromDb.getDurationViewed() / movieFromDb.getTotalDuration()) * 100;

                watchedDuration.setProgress(Integer.valueOf((int) progress));
            }

            movie.setIsFavorite(movieFromDb.isFavorite());
            movie.setDurationViewed(movieFromDb.getDurationViewed());
            movie.setTotalDuration(movieFromDb.getTotalDuration());
            movie.setLastEvent(Calendar.getInstance().getTime());

            viewModel.update(movie);
        } else {
            // With no local record yet, the fetched movie is stored as it is and the icon shows it
            // as not a favorite.
            viewModel.insertMovie(movie);

            favoriteButton.setImageResource(R.drawable.ic_fav);

        }
    }

    public void handleMovieError(Throwable error) {
        // Hides the play button after a failed fetch; String.valueOf turns a null message into
        // "null" for the log.
        playButton.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), R.string.message_movie_failure, Toast.LENGTH_SHORT).show();
        Log.i(TAG, String.valueOf(error.getMessage()));
    }

    /**
     * Joins tag names with " | " and no trailing separator, so tags A, B, C give "A | B | C".
     * Arabic names are used when the language is "ar" and English names otherwise. An empty list
     * skips the loop and gives "".
     */
    public String formatTagString(List<Tag> list) {
        StringBuilder tagString = new StringBuilder();
        int i = 0;
        while (i < list.size()) {

            if (viewModel.getLanguage().equals("ar"))
                tagString.append(list.get(i).getNameAr());
            else
                tagString.append(list.get(i).getName());

            // Leaving on the last item keeps the separator off the end.
            if (i == list.size() - 1)
                break;

            tagString.append(" | ");
            i++;
        }
        return tagString.toString();
    }

    /**
     * Unlike the tags, the category text always ends in the separator, e.g. "Drama | ".
     */
    public String formatCategoryString(Movie m) {
        StringBuilder category = new StringBuilder();
        if (viewModel.getLanguage().equals("ar"))
            category.append(m.getCategoryAr());
        else
            category.append(m.getCategory());

        category.append(" | ");
        return category.toString();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads progress from the database on every resume, so a viewed duration stored while
        // the fragment was hidden is shown; nothing happens before the first movie arrives.
        if (movie != null) {
            Movie movieTmp = viewModel.getMovieFromDatabase(movie.getId());
            if (movieTmp != null) {
                if (movieTmp.getTotalDuration() != 0) {
                    double progress = ((double) movieTmp.getDurationViewed() / movieTmp.getTotalDuration()) * 100;

                    watchedDuration.setProgress(Integer.valueOf((int) progress));
                }
            }
        }
    }

    // Launch Movie Player
    private void launchMovies() {
        // Reached only through the ads result below; it sends the id stored by playMovie with the
        // movie's stream and subtitle URLs.
        Intent intent = new Intent(this.getContext(), PlayerActivity.class);
        intent.putExtra("movie_id", movieId);
        intent.putExtra("movie_url", movie.getUrl());
        intent.putExtra("movie_subtitle", movie.getSubtitleUrl());
        startActivity(intent);
    }

    private void launchAdsPlayer() {
        Intent intent = new Intent(requireActivity(), AdsActivity.class);
        activityResultLauncher.launch(intent);
    }

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created. Any result other than RESULT_OK, such as RESULT_CANCELED, plays
     * nothing.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            launchMovies();

                        }
                    });

    @Override
    public void onPasswordSuccess() {
        // A correct PIN opens the ads screen first; the player opens from its result.
        launchAdsPlayer();
    }

    @Override
    public void onPasswordFailure() {
        // A wrong PIN only shows this dialog; nothing is launched.
        Util.createDialog(getContext(),
                "Wrong PIN",
                "Entered PIN is incorrect").show();
    }

    @Override
    public void onPasswordCancelled() {

    }
}
