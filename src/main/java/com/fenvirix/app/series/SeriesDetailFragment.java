package com.fenvirix.app.series;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.model.Category;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Tag;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Shows one series' details with favorite and play buttons. After each successful load, the
 * listener receives the series image path.
 */
public class SeriesDetailFragment extends Fragment {

    private Series series;
    private SeriesViewModel viewModel;
    public AppRepository repo;

    private ImageView image;
    private TextView title;
    private TextView rating;
    private TextView categoryList;
    private TextView tagList;
    private TextView description;
    private TextView contentRating;
    private AppCompatImageButton favoriteButton;
    private Button playButton;
    private Disposable seriesDisposable;

    private final String TAG = "fenvirix";

    private int selectedSeasonPosition;
    private int selectedEpisodePosition;

    public interface OnSeriesLoadedListener {
        void loadImage(String url);
    }

    OnSeriesLoadedListener onSeriesLoadedListener;

    /**
     * The view model is built here rather than in onCreate, so it exists before any lifecycle
     * callback runs.
     */
    public SeriesDetailFragment(OnSeriesLoadedListener listener, Context context) {
        onSeriesLoadedListener = listener;
        viewModel = new SeriesViewModel(context);
    }

    /**
     * Used by the platform when it recreates the fragment; that path leaves the listener and the
     * view model null.
     */
    public SeriesDetailFragment() {
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repo = AppRepository.getInstance(getActivity());
    }

    /**
     * Loads the series for this code and delivers it on the main thread to setSeries(Series). repo
     * is assigned in onCreate, so call this only after onCreate. Results write into the views, so
     * they must land after onViewCreated.
     */
    public void setSeries(String code){
        seriesDisposable = viewModel.getSeries(code, SplashActivity.codeActive(getActivity()), SplashActivity.usCurrentDate(),  repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSeries, this::handleSeriesError);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_info, container, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        image = view.findViewById(R.id.image);
        title = view.findViewById(R.id.title);
        rating = view.findViewById(R.id.rating);
        categoryList = view.findViewById(R.id.category);
        tagList = view.findViewById(R.id.tags);
        contentRating = view.findViewById(R.id.content_rating);
        description = view.findViewById(R.id.description);
        // Lets a long description scroll inside its own TextView instead of being cut off.
        description.setMovementMethod(new ScrollingMovementMethod());
        favoriteButton = view.findViewById(R.id.button_favorite);
        playButton = view.findViewById(R.id.button_play);

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorite(view);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Simply open the SeriesDetailActivity with the series ID
                Intent intent = new Intent(getActivity(), SeriesDetailActivity.class);
                // series is only assigned by setSeries(Series), so play does nothing until a load
                // has completed. The id goes as a string extra under "series_id", the same key
                // the grid uses.
                if (series == null) return;
                intent.putExtra("series_id", String.valueOf(series.getId()));
                startActivity(intent);
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Mamoon", "onDestroy: ");
        // Disposing here keeps a late result from binding into a destroyed fragment; a stopped one
        // still takes it, so a series left loading shows on return. The field is null if
        // setSeries(String) was never called.
        if(seriesDisposable!=null) seriesDisposable.dispose();
    }

    private void setSeries(Series s) {
        RequestOptions options = new RequestOptions()
                .error(R.drawable.default_movie_image);
        series = s;
        String uri = series.getImagePath();

        // Glide needs a context, so the image and the listener callback are skipped while the
        // fragment is detached.
        if(getContext() != null){
            Glide.with(getContext()).load(uri).apply(options).into(image);
            onSeriesLoadedListener.loadImage(series.getImagePath());
        }

        if(series != null){


            title.setText(series.getTitle());
            description.setText(series.getDescription());
            rating.setText(series.getRating());
            contentRating.setText(series.getContentRating());
            categoryList.setText(formatCategoryString(series.getCategoryList()));
            tagList.setText(formatTagString(series.getTagList()));

            // Looks up the local copy by id. An unknown series is stored and shown as not
            // favorite. A known one shows its stored favorite flag, and a favorite one sets the
            // in-memory flag that favorite() toggles; its viewing state, which favorite() writes
            // back with this copy, is kept too.
            Series storedSeries = viewModel.getSeries(this.series.getId());
            if(storedSeries==null) {
                viewModel.insert(this.series);
                favoriteButton.setImageResource(R.drawable.ic_fav);
            } else {
                this.series.setRecentlyViewed(storedSeries.isRecentlyViewed());
                this.series.setLastEvent(storedSeries.getLastEvent());
                if(storedSeries.isFavorite()) {
                    this.series.setIsFavorite(true);
                    favoriteButton.setImageResource(R.drawable.ic_fav_filled);
                } else {
                    favoriteButton.setImageResource(R.drawable.ic_fav);
                }
            }
        }

    }

    /**
     * Joins tag names with " | ", using Arabic names only when the language is "ar". There is no
     * separator after the last tag. For example, tags A, B, C give "A | B | C", and an empty list
     * gives "".
     */
    public String formatTagString(List<Tag> tags) {
        StringBuilder s = new StringBuilder();
        for(int i = 0; i < tags.size(); i++) {

            if (viewModel.getLanguage().equals("ar")) {
                s.append(tags.get(i).getNameAr());
            } else {
                s.append(tags.get(i).getName());
            }

            if (i == tags.size() - 1) continue;
            s.append(" | ");

        }
        return s.toString();
    }

    /**
     * Uses the Arabic name only for "ar". The result always ends in " | ", so "Drama" becomes
     * "Drama | ".
     */
    public String formatCategoryString(Category category) {
        StringBuilder s = new StringBuilder();
        if (viewModel.getLanguage().equals("ar")) {
            s.append(category.getCategoryAr());
        } else {
            s.append(category.getCategory());
        }

        s.append(" | ");
        return s.toString();
    }

    private void handleSeriesError(Throwable error) {
        Toast.makeText(getActivity(), getString(R.string.message_series_failure), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Flips the favorite state in the view model, the in-memory series and the icon together.
     * Does nothing before a series has loaded.
     */
    public void favorite(View view) {
        if (series == null) return;
        if (series.isFavorite()) {
            viewModel.unfavorite(series);
            series.setIsFavorite(false);
            favoriteButton.setImageResource(R.drawable.ic_fav);
        } else {
            viewModel.favorite(series);
            series.setIsFavorite(true);
            favoriteButton.setImageResource(R.drawable.ic_fav_filled);

        }
    }
}
