/*
 * Checks movie playback from the detail screen's play button to the player screens: the optional
 * PIN, the ad screen started for a result, the player intent's id, media and subtitle URLs, then
 * progress saving, key seeking, subtitle switching, resume choice, stream failure and the periodic
 * session check. Player tests first use store() to put movie 101 in the database with a chosen
 * viewed position, build the activity from playerIntent(), which carries the same extras the
 * detail screen sends, then move the clock and read the ExoPlayer held by the PlayerView.
 * playUntil steps the clock in 100 ms slices and fails the test if the state is not reached.
 */
package com.fenvirix.app.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.BaseAppTest;
import com.fenvirix.app.LoginActivity;
import com.fenvirix.app.PlayerActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.ads.AdsActivity;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.Subtitle;
import com.fenvirix.app.player.SubtitleFragment;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MoviePlaybackTest extends BaseAppTest {
    /**
     * Playlist URL on the local server's port; tests that need a WAV stream pass that URL instead.
     */
    private static final String HLS = "http://127.0.0.1:8088/media/movie/101.m3u8";

    @Before
    public void activate() {
        // Every test here plays or opens movie 101 or 102 with this active code.
        repo().setActiveCode("TESTCODE");
    }

    @Test
    public void playRunsTheAdThenThePlayer() {
        MovieDetailActivity detail = detail("101");
        detail.findViewById(R.id.button_play).performClick();
        // Movie 101 is not a hidden rating, so no PIN dialog is shown.
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("fragment_password"));
        advance(Duration.ofMillis(500));
        // The ad screen is started for a result, so it is read from the for-result queue, not from
        // the plain started-activity queue.
        Intent ads = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AdsActivity.class.getName(), ads.getComponent().getClassName());

        // the ad service is not rebuilt here: its list request fails and the ad screen lets the movie go on
        AdsActivity ad = Robolectric.buildActivity(AdsActivity.class, ads).setup().get();
        // The ad screen finishes by itself once its list request fails.
        waitUntil(ad::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        // Hands the ad's result to the detail screen as the system would; only then does the
        // detail screen start the player.
        shadowOf(detail).receiveResult(ads, shadowOf(ad).getResultCode(), null);
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("101", player.getStringExtra("movie_id"));
        // The player is given the WAV stream and the VTT subtitle URL for movie 101.
        assertEquals("http://127.0.0.1:8088/media/movie/101.wav", player.getStringExtra("movie_url"));
        assertEquals("http://127.0.0.1:8088/movie/id/101/subtitle-vtt", player.getStringExtra("movie_subtitle"));
    }

    @Test
    public void hiddenRatingAsksThePinFirst() {
        // Movie 102 is the R-rated Iron Harbor, so play asks for a PIN first.
        MovieDetailActivity detail = detail("102");
        View play = detail.findViewById(R.id.button_play);

        play.performClick();
        answerPin(detail, "0000", R.id.password_ok);
        // A wrong PIN keeps a dialog open that shows the error text.
        assertTrue(MovieBrowsingTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Wrong PIN"));
        play.performClick();
        answerPin(detail, "", R.id.password_cancel);
        advance(Duration.ofMillis(600));
        // After a cancel nothing starts, even with time allowed for the ad screen to be started.
        assertNull(shadowOf(detail).getNextStartedActivity());

        play.performClick();
        // The PIN 1234 is accepted where 0000 was refused, and the ad screen follows as for an
        // unrestricted movie.
        answerPin(detail, "1234", R.id.password_ok);
        advance(Duration.ofMillis(500));
        assertEquals(AdsActivity.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void playerCountsTheViewPlaysTheMovieAndKeepsProgress() {
        store(0);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                playerIntent("http://127.0.0.1:8088/media/movie/101.wav")).setup();
        waitUntil(() -> player(controller.get()).getMediaItemCount() > 0);
        Player player = player(controller.get());
        playUntil(player, Player.STATE_ENDED);
        // Opening the player sends a view update and asks for the subtitles matching the
        // URL-encoded stream address.
        assertTrue(requested("PUT /api/movie/101/update?") && requested("/api/subtitle/all/?videoUrl=http%3A%2F%2F127.0.0.1%3A8088%2Fmedia%2Fmovie%2F101.wav"));
        assertTrue(requested("GET /media/movie/101.wav") && requested("GET /movie/id/101/subtitle-vtt"));
        assertTrue(repo().getMovieFromDatabase(101).isEnded());
        long position = player.getCurrentPosition();
        // Pausing saves the player's position as the viewed time; 2000 is the total duration
        // stored once played through.
        controller.pause();
        assertEquals(position, repo().getMovieFromDatabase(101).getDurationViewed());
        assertEquals(2000, repo().getMovieFromDatabase(101).getTotalDuration());
    }

    @Test
    public void keysMoveFiveMinutesAndMenuOffersTheSubtitles() {
        store(0);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, playerIntent(HLS)).setup().get();
        waitUntil(() -> player(activity).getMediaItemCount() > 0);
        Player player = player(activity);
        playUntil(player, Player.STATE_READY);
        long start = player.getCurrentPosition();
        // Each up press seeks 300000 ms (five minutes) forward, so two presses move 600000 ms,
        // within 100 ms.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(start + 600000, player.getCurrentPosition(), 100);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(start + 300000, player.getCurrentPosition(), 100);
        // From start + 300000, two more down presses would land 300000 ms before the start; the
        // seek stops at 0 instead.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, player.getCurrentPosition());

        key(activity, KeyEvent.KEYCODE_MENU);
        // Idling lets the dialog fragment's show transaction run before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_subtitle");
        // The clock moves so the subtitle list lays out its rows before they are read.
        advance(Duration.ofMillis(100));
        ViewGroup list = menu.getDialog().findViewById(R.id.recycler_view);
        assertEquals(List.of("Off", "العربية", "English"), MovieBrowsingTest.texts(list));
        long position = player.getCurrentPosition();
        // Child 2 is the English entry, after Off and Arabic.
        list.getChildAt(2).performClick();
        // the player is built again at the same place, with the subtitle track
        Player again = player(activity);
        assertNotSame(player, again);
        // The rebuilt player starts within 100 ms of the position the old one had.
        assertEquals(position, again.getCurrentPosition(), 100);
        playUntil(again, Player.STATE_READY);
        assertTrue(again.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void playPauseKeyPausesAndAgainResumes() {
        store(0);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, playerIntent(HLS)).setup().get();
        waitUntil(() -> player(activity) != null && player(activity).getMediaItemCount() > 0);
        playUntil(player(activity), Player.STATE_READY);
        // Center toggles playWhenReady: the first press pauses, the second resumes.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player(activity).getPlayWhenReady());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player(activity).getPlayWhenReady());
    }

    @Test
    public void subtitleMenuShownAgainListsItsNewList() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SubtitleFragment menu = new SubtitleFragment();
        // The same fragment is shown twice, first with two subtitles then with three, and each
        // time the list must count the new size, not the one shown before.
        for (int size = 2; size <= 3; size++) {
            List<Subtitle> subtitles = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                subtitles.add(new Subtitle("S" + i, null, i == 1));
            }
            menu.setSubtitleList(subtitles);
            menu.show(host.getSupportFragmentManager(), "fragment_subtitle");
            // Runs the show transaction so the dialog exists before its list is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(size, ((RecyclerView) menu.getDialog().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
            menu.dismiss();
            // Runs the dismiss before the next show, so that the fragment is not shown while still
            // attached.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void partlySeenMovieAsksToResumeOrStartOver() {
        // With 1500 ms already viewed, the player asks whether to resume.
        store(1500);
        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, playerIntent(HLS)).setup();
        resumeDialog(first.get(), R.id.choice_yes);
        assertEquals(1500, player(first.get()).getCurrentPosition());
        playUntil(player(first.get()), Player.STATE_READY);
        // The first screen is destroyed before the second starts; store() then deletes and
        // re-inserts the movie, replacing whatever the first player saved, so the second also
        // starts from 1500 ms viewed.
        first.pause().stop().destroy();

        store(1500);
        PlayerActivity second = Robolectric.buildActivity(PlayerActivity.class, playerIntent(HLS)).setup().get();
        resumeDialog(second, R.id.choice_no);
        assertEquals(0, player(second).getCurrentPosition());
        playUntil(player(second), Player.STATE_READY);
        // Having started over at 0, the ready player is still short of the 1500 ms a resume would
        // have given.
        assertTrue(player(second).getCurrentPosition() < 1500);
    }

    @Test
    public void moviePlayerPlaysTheMovieItIsGivenFromWhereItWasLeft() {
        store(1500);
        // MoviePlayerActivity takes the same extras; setClass retargets the intent built for
        // PlayerActivity.
        MoviePlayerActivity activity = Robolectric.buildActivity(MoviePlayerActivity.class, playerIntent(HLS)
                .setClass(app, MoviePlayerActivity.class)).setup().get();
        Player player = player(activity);
        playUntil(player, Player.STATE_READY);
        advance(Duration.ofSeconds(1));
        // No resume dialog is answered, yet after one second of playback the position is at least
        // 1500 + 1000 = 2500 ms, so this screen resumes from the stored point by itself.
        assertTrue(player.isPlaying() && player.getCurrentPosition() >= 2500);
        // The playlist and its first media segment are both fetched from the server.
        assertTrue(requested("GET /media/movie/101.m3u8") && requested("GET /media/movie/101-0.mp3"));
    }

    @Test
    public void moviePlayerSaysSoWhenTheStreamFailsAndTriesNoMore() {
        store(0);
        // a WAV where the player expects an HLS playlist: it fails with the subtitle and without it
        Robolectric.buildActivity(MoviePlayerActivity.class, playerIntent("http://127.0.0.1:8088/media/movie/101.wav")
                .setClass(app, MoviePlayerActivity.class)).setup();
        settle(() -> ShadowToast.showedToast(app.getString(R.string.error_generic)));
        advance(Duration.ofSeconds(2));
        // Exactly two requests for the WAV, one per attempt described above; two more seconds
        // bring no third.
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("GET /media/movie/101.wav")).count());
    }

    @Test
    public void refusedSessionCheckRemovesTheCodeAndOpensLogin() {
        store(0);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                playerIntent("http://127.0.0.1:8088/media/movie/101.wav")).setup().get();
        // At 119 seconds no session check has been sent yet; one more second, 120 in all, brings
        // it.
        advance(Duration.ofSeconds(119));
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("/api/check_token")));
        advance(Duration.ofSeconds(1));
        // the answer is handled on an io thread: the code goes first, then LoginActivity starts
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(repo().getActiveCode());
        // The check names the movie by its URL-encoded title.
        assertTrue(requested("/api/check_token?") && requested("movie=Midnight%20Chase"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login is started with CLEAR_TASK, so the player screen does not stay behind it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Lets the player run on the looper's clock until it reaches the state. */
    private void playUntil(Player player, int state) {
        // At most 600 steps of 100 ms, one minute of looper time, before the assertion fails.
        for (int i = 0; i < 600 && player.getPlaybackState() != state; i++) {
            advance(Duration.ofMillis(100));
        }
        assertEquals(state, player.getPlaybackState());
    }

    private MovieDetailActivity detail(String id) {
        MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent(app, MovieDetailActivity.class).putExtra("movie_id", id)).setup().get();
        // Returns only once the title has text, so the movie has loaded before the test presses
        // buttons.
        waitUntil(() -> ((TextView) detail.findViewById(R.id.title)).getText().length() > 0);
        return detail;
    }

    private void resumeDialog(PlayerActivity activity, int choice) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_resume") != null);
        // Idling makes the dialog's view exist before the choice button is looked up in it.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_resume")).getView()
                .findViewById(choice).performClick();
    }

    private static Player player(Activity activity) {
        // Read again after each step, because choosing a subtitle rebuilds the player and the view
        // then holds a new instance.
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static void key(Activity activity, int code) {
        // Both the down and the up event go through the activity, as a key press on a remote
        // would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The extras MovieDetailActivity sends, with the stream at the given URL. */
    private Intent playerIntent(String url) {
        // Always movie 101 with its VTT subtitle; the URL alone picks WAV or HLS.
        return new Intent(app, PlayerActivity.class).putExtra("movie_id", "101").putExtra("movie_url", url)
                .putExtra("movie_subtitle", "http://127.0.0.1:8088/movie/id/101/subtitle-vtt");
    }

    /** Movie 101 in Room, as MovieDetailActivity leaves it, seen up to the given position. */
    private void store(long viewed) {
        Movie movie = repo().getMovieFromApi("101", "TESTCODE", "", "").blockingGet();
        movie.setDurationViewed(viewed);
        // Deleting first replaces any row an earlier player left, so the stored viewed time is
        // exactly the given one.
        repo().deleteMovie(movie);
        repo().insertMovie(movie);
    }
}
