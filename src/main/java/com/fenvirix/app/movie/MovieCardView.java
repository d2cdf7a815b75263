/*
 * Shows one movie as a leanback card. The constructor inflates a TV or regular layout chosen by
 * getLayoutResource, and bind finds the image and three text views, loads the poster with Glide
 * and fills in the rating, title and content rating. getPosterIv returns null until bind has run,
 * because the fields are set only there.
 */
package com.fenvirix.app.movie;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenvirix.app.R;
import com.fenvirix.app.model.Movie;

public class MovieCardView extends BindableCardView<Movie> {

    ImageView image;
    TextView rating;
    TextView title;
    TextView contentRating;

    public MovieCardView(Context context, int screenLayout, boolean mDirectToTv) {
        super(context, screenLayout, mDirectToTv);
    }


    @Override
    protected void bind(Movie data) {
        image = findViewById(R.id.image);
        rating = findViewById(R.id.rating);
        title = findViewById(R.id.title);
        contentRating = findViewById(R.id.content_rating);

        // A failed poster load shows default_movie_image, and Glide caches both the original and
        // the resized image on disk.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.default_movie_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        //movie Image

        String baseUrl = getContext().getString(R.string.api_link);

        int id = data.getId();

        Glide.with(getContext())
                .load(data.getPosterImage())
                .apply(options)
                .into(image);
        //movie rating
        rating.setText(data.getRating());
        //movie title
        title.setText(data.getTitle());
        //movie contentRating
        contentRating.setText(data.getContentRating());
    }

    public ImageView getPosterIv() {
        return image;
    }

    @Override
    protected int getLayoutResource(int screenLayout, boolean mDirectToTv) {
        // Only a large screen on a leanback device gets card_movie_tv; normal, xlarge and all
        // non-TV cases use card_movie.
        if (mDirectToTv && (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            return R.layout.card_movie_tv;
        }
        return R.layout.card_movie;
    }
}
