/*
 * Takes a trailer link, pulls the YouTube video id out of it with YOUTUBE_LINK and starts this
 * screen with the id as an extra. onCreate reads the id back, ties the player view to the activity
 * lifecycle and loads the video once the player reports ready. An error shows a toast and finishes
 * the screen, the end of playback finishes it, and onDestroy releases the player.
 */
package com.fenvirix.app.trailer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.fenvirix.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a YouTube trailer full screen and closes when it ends or fails.
 */
public class TrailerActivity extends AppCompatActivity {
    /**
     * Intent extra key shared by launchActivity, which writes the id, and onCreate, which reads
     * it.
     */
    private static final String VIDEO_ID = "video_id";
    // The same YouTube link pattern the detail screens use for their intros.
    private static final Pattern YOUTUBE_LINK = Pattern.compile(
            "(?:https?:\\/{2})?(?:w{3}\\.)?youtu(?:be)?\\.(?:com|be)(?:\\/watch\\?v=|\\/)([^\\s&]+)",
            Pattern.CASE_INSENSITIVE);

    private YouTubePlayerView youTubePlayerView;

    /**
     * A URL that holds no YouTube video ends in the same message as a trailer that fails to play.
     */
    public static void launchActivity(Context context, String trailerUrl) {
        Matcher matcher = YOUTUBE_LINK.matcher(String.valueOf(trailerUrl));
        if (!matcher.find()) {
            Toast.makeText(context, R.string.message_youtube_app_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, TrailerActivity.class);
        intent.putExtra(VIDEO_ID, matcher.group(1));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trailer);

        String videoId = getIntent().getStringExtra(VIDEO_ID);
        youTubePlayerView = findViewById(R.id.trailer_player_view);
        // Observing the lifecycle lets the player view follow the activity's pauses and resumes.
        getLifecycle().addObserver(youTubePlayerView);

        IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder()
                .controls(0)
                .ccLoadPolicy(0)
                .ivLoadPolicy(0)
                .rel(0).build();

        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Starts at second 0; the lifecycle decides whether the video plays at once or is
                // only cued.
                YouTubePlayerUtils.loadOrCueVideo(youTubePlayer, getLifecycle(), videoId, 0f);
            }

            @Override
            public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
                Toast.makeText(TrailerActivity.this, R.string.message_youtube_app_failure, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                // Only the ended state closes the screen; pauses and buffering leave it open.
                if (state == PlayerConstants.PlayerState.ENDED) {
                    finish();
                }
            }
        }, iFramePlayerOptions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        youTubePlayerView.release();
    }
}
