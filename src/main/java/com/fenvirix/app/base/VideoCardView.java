/*
 * Card view for a Series. The layout is picked once at construction by getLayoutResource, called
 * from the base constructor. bind then looks up the views, loads the image with Glide (the image
 * path if set, else the poster image), and fills the rating, title and content rating text.
 */
package com.fenvirix.app.base;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenvirix.app.GoogleLogUtils;
import com.fenvirix.app.R;
import com.fenvirix.app.model.Series;

public class VideoCardView extends BindableCardView<Series> {
    public VideoCardView(Context context, int screenType, boolean TvSdk) {
        super(context, TvSdk, screenType);
        // Assigned after super returns, so the field is still null while the base constructor
        // inflates the layout.
        this.context = context;
    }

    public ImageView getPosterIv() {
        return image;
    }

    ImageView image;
    TextView rating;
    TextView contentRating;
    TextView title;
    Context context;

    @Override
    public void bind(Series series) {

        image = findViewById(R.id.image);
        rating = findViewById(R.id.rating);
        contentRating = findViewById(R.id.content_rating);
        title = findViewById(R.id.title);

        // The default movie image is shown if the load fails, and ALL caches both the fetched data
        // and the resized result on disk.
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.default_movie_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        series.getImageUrl(getContext());

        String BACKDROP_URL = "";
        // Only null falls back to the poster; an empty image path is not null and is passed to
        // Glide as the URL.
        if(series.getImagePath()==null){
            BACKDROP_URL = series.getPosterImage();
            GoogleLogUtils.logMSG("getPosterImage :","","","","","");
        }else{
            BACKDROP_URL = series.getImagePath();
            GoogleLogUtils.logMSG("getImagePath :","","","","","");
        }
        Glide.with(getContext()).load(BACKDROP_URL).apply(requestOptions).into(image);

        rating.setText(series.getRating());
        title.setText(series.getTitle());
        contentRating.setText(series.getContentRating());

    }

    @Override
    protected int getLayoutResource(boolean TvSdk, int screenType) {
        int layoutResId;

        // Only a TV build with screen type 3 gets the TV layout; for example TvSdk true with type
        // 2 uses card_movie.
        if (TvSdk && screenType == 3) {
            layoutResId = R.layout.card_movie_tv;

        } else {
            layoutResId = R.layout.card_movie;
        }
        return layoutResId;
    }
}
