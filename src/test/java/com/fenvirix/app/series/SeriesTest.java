/*
 * Covers the series screens on a large landscape configuration: the grid and its header pages,
 * search by title or description, the detail screen's seasons, episodes, favourite and trailer,
 * the PIN and ad path to the episode player, and that player's progress, next episode, subtitles,
 * resume and session check. Tests seed the repository with series and episodes fetched from the
 * server. holdIo swaps RxJava's io scheduler for a TestScheduler so a test can hold requests back
 * and release them late, to check that stale replies and replies arriving after a screen is left
 * are handled. playerIntent builds the extras the detail screen sends for Harbor Lights season 1,
 * and throughAds passes the real intent through a Parcel, as the system would.
 */
package com.fenvirix.app.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.BaseAppTest;
import com.fenvirix.app.LoginActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.ads.AdsActivity;
import com.fenvirix.app.base.VideoCardView;
import com.fenvirix.app.model.Episode;
import com.fenvirix.app.model.Season;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.series.adapter.SeasonAdapter;
import com.fenvirix.app.trailer.TrailerActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** On a TV screen, where the detail layout has room for its episode grid. */
@Config(qualifiers = "w960dp-h540dp-land")
public class SeriesTest extends BaseAppTest {

    @Before
    public void activate() {
        // Runs before every test; fromServer() and playerIntent() pass the same code to the
        // repository.
        repo().setActiveCode("TESTCODE");
    }

    @Test
    public void gridPagesOpenDetailAndSearch() {
        // Set before the grid is built so its first pages already leave out hidden ratings.
        repo().setHideContent(true);
        // Series 205 stored as recently viewed and 202 stored then favourited fill the Recently
        // viewed and Favorites pages, positions 1 and 2 below.
        Series viewed = fromServer("205");
        viewed.setRecentlyViewed(true);
        repo().insertSeries(viewed);
        Series favourite = fromServer("202");
        repo().insertSeries(favourite);
        // The favourite is set through the repository after the insert, so the stored row exists
        // when it is flagged.
        repo().favoriteSeries(favourite);

        Activity activity = Robolectric.buildActivity(SeriesGridActivity.class).setup().get();
        SeriesGridFragment grid = (SeriesGridFragment) activity.getFragmentManager().findFragmentById(R.id.series_grid_fragment);
        // Recently added first; Night Shift (+18) is hidden.
        waitUntil(() -> grid.getAdapter().size() == 6 && !titles(grid.getMainFragment().getView()).isEmpty());
        assertEquals(List.of("Harbor Lights", "Office Hours", "بيت الجدة", "Tiny Robots"), titles(grid.getMainFragment().getView()));
        grid.setSelectedPosition(1);
        waitUntil(() -> titles(grid.getMainFragment().getView()).equals(List.of("Tiny Robots")));
        grid.setSelectedPosition(2);
        waitUntil(() -> titles(grid.getMainFragment().getView()).equals(List.of("Office Hours")));
        grid.setSelectedPosition(4); // Drama
        waitUntil(() -> titles(grid.getMainFragment().getView()).equals(List.of("Harbor Lights")));
        // The Drama page is loaded by category id, with the active code as query parameter.
        assertTrue(requested("/api/series/category/id/22?code="));

        // The only card on the Drama page is Harbor Lights, which opens the detail screen with id
        // 201.
        cards(grid.getMainFragment().getView()).get(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("201", detail.getStringExtra("series_id"));
        grid.getTitleViewAdapter().getSearchAffordanceView().performClick();
        assertEquals(SeriesSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchByTitleThenByDescription() {
        FragmentActivity activity = Robolectric.buildActivity(SeriesSearchActivity.class).setup().get();
        EditText title = activity.findViewById(R.id.search_title);
        EditText description = activity.findViewById(R.id.search_description);
        View results = activity.findViewById(R.id.vertical_grid_fragment);

        // "ha " gets a full second in the field but no search is sent for it; only "harbor" is
        // searched.
        title.setText("ha ");
        advance(Duration.ofSeconds(1));
        title.setText("harbor");
        advance(Duration.ofSeconds(1));
        waitUntil(() -> titles(results).equals(List.of("Harbor Lights")));
        assertFalse(requested("/api/series/search/title/ha%20"));
        assertTrue(requested("/api/series/search/title/harbor?code="));

        // Typing a description empties the title field, as the assertion below shows.
        description.setText("robots");
        advance(Duration.ofSeconds(1));
        waitUntil(() -> titles(results).equals(List.of("Tiny Robots")));
        assertTrue(requested("/api/series/search/description/robots?code="));
        assertEquals("", title.getText().toString());
        // Clearing the title must not clear the description typed in turn.
        advance(Duration.ofSeconds(3));
        assertEquals("robots", description.getText().toString());
        // The results stay those of the description search after the wait.
        assertEquals(List.of("Tiny Robots"), titles(results));

        // An earlier search answering after a later one does not replace its results.
        TestScheduler slow = holdIo();
        title.setText("office");
        advance(Duration.ofSeconds(1));
        // Resetting the handler lets the description search that follows run on the normal io
        // scheduler and answer first.
        RxJavaPlugins.setIoSchedulerHandler(null);
        description.setText("house");
        advance(Duration.ofSeconds(1));
        waitUntil(() -> titles(results).equals(List.of("بيت الجدة")));
        // Releasing the held title search now delivers its older answer after the newer one; the
        // results must not change.
        slow.triggerActions();
        advance(Duration.ofMillis(100));
        assertEquals(List.of("بيت الجدة"), titles(results));
    }

    @Test
    public void detailShowsSeasonsEpisodesFavouriteAndTrailer() {
        Series stored = fromServer("201");
        stored.setRecentlyViewed(true);
        repo().insertSeries(stored);
        repo().favoriteSeries(stored);
        Episode seen = episode(20112, "http://127.0.0.1:8088/media/episode/20112.wav");
        // 500 of 2000 ms viewed is 25%, which the second episode row's progress bar must show.
        seen.setDurationViewed(500);
        seen.setTotalDuration(2000);
        repo().insertEpisode(seen);

        SeriesDetailActivity activity = detail("201");
        RecyclerView seasons = activity.findViewById(R.id.recycler_seasons);
        RecyclerView episodes = activity.findViewById(R.id.recycler_episodes);
        // Season 1 has three episodes; the rows lay out only after the adapter is set.
        waitUntil(() -> episodes.getAdapter() != null && episodes.getChildCount() == 3);
        assertEquals("Harbor Lights", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Drama | ", ((TextView) activity.findViewById(R.id.category)).getText().toString());
        assertEquals(2, seasons.getAdapter().getItemCount());
        // The first season's episodes are fetched when the detail opens.
        assertTrue(requested("/api/series/id/201/season/id/1?code="));
        assertEquals(25, ((ProgressBar) episodes.getChildAt(1).findViewById(R.id.pb_watched_duration)).getProgress());

        // Season 2 has two episodes, fetched with their own request.
        seasons.getChildAt(1).performClick();
        waitUntil(() -> episodes.getChildCount() == 2);
        assertTrue(requested("/api/series/id/201/season/id/2?code="));
        // An earlier season answering after a later one does not replace its episodes.
        TestScheduler slow = holdIo();
        // Season 1's request is held, so its answer cannot arrive yet.
        seasons.getChildAt(0).performClick();
        advance(Duration.ofMillis(100));
        RxJavaPlugins.setIoSchedulerHandler(null);
        // The current adapter is kept so the wait below can tell when season 2's answer replaces
        // it.
        RecyclerView.Adapter<?> shown = episodes.getAdapter();
        seasons.getChildAt(1).performClick();
        waitUntil(() -> episodes.getAdapter() != shown);
        // Releasing season 1's answer late must leave season 2's two episodes shown.
        slow.triggerActions();
        advance(Duration.ofMillis(100));
        assertEquals(2, episodes.getAdapter().getItemCount());

        // Already a favourite: the first press removes it, the second adds it back.
        activity.findViewById(R.id.button_favorite).performClick();
        assertFalse(repo().getSeries(201).isFavorite());
        activity.findViewById(R.id.button_favorite).performClick();
        assertTrue(repo().getSeries(201).isFavorite());
        // Toggling the favourite leaves the recently viewed flag as it was.
        assertTrue(repo().getSeries(201).isRecentlyViewed());

        activity.findViewById(R.id.button_trailer).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        // The trailer opens with the video id taken from the series.
        assertEquals("StandIn0201", trailer.getStringExtra("video_id"));

        // The adapter made without a container lays out its rows too.
        seasons.setAdapter(new SeasonAdapter((season, position) -> { }, List.of(new Season())));
        waitUntil(() -> seasons.getChildCount() == 1);
    }

    @Test
    public void detailLeftWhileLoadingIsFilledOnReturn() {
        // Held from before the screen is built, so every request it makes waits for
        // triggerActions.
        TestScheduler io = holdIo();
        ActivityController<SeriesDetailActivity> controller = Robolectric.buildActivity(SeriesDetailActivity.class,
                new Intent().putExtra("series_id", "201")).setup();
        SeriesDetailActivity activity = controller.get();
        // Before the series has loaded, favourite and trailer do nothing.
        activity.findViewById(R.id.button_favorite).performClick();
        activity.findViewById(R.id.button_trailer).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The queued requests are released and the main looper idled while the screen is stopped,
        // so their answers arrive with nothing resumed to show them.
        controller.pause().stop();
        io.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().resume();
        RecyclerView episodes = activity.findViewById(R.id.recycler_episodes);
        // The scheduler is still held after the return, so each poll releases whatever the screen
        // has requested since.
        waitUntil(() -> {
            io.triggerActions();
            return episodes.getAdapter() != null && episodes.getChildCount() == 3;
        });
        assertEquals("Harbor Lights", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void seriesInfoFragmentSaysWhenTheLoadFailsAndTogglesTheStoredFavourite() {
        Series stored = fromServer("201");
        stored.setRecentlyViewed(true);
        repo().insertSeries(stored);
        repo().favoriteSeries(stored);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment is built with a no-op listener and the host, and commitNow attaches it at
        // once so requireView works on the next lines.
        SeriesDetailFragment info = new SeriesDetailFragment(url -> { }, host);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();

        // An id the server has no series for makes the load fail, and the fragment shows its
        // failure toast.
        info.setSeries("999");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.message_series_failure), ShadowToast.getTextOfLatestToast());
        // With no series loaded, play and favourite start nothing.
        info.requireView().findViewById(R.id.button_play).performClick();
        info.requireView().findViewById(R.id.button_favorite).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());

        // Already a favourite: the first press removes it.
        info.setSeries("201");
        waitUntil(() -> ((TextView) info.requireView().findViewById(R.id.title)).getText().toString().equals("Harbor Lights"));
        info.requireView().findViewById(R.id.button_favorite).performClick();
        assertFalse(repo().getSeries(201).isFavorite());
        // Removing the favourite leaves the recently viewed flag set.
        assertTrue(repo().getSeries(201).isRecentlyViewed());
    }

    @Test
    public void episodeClickStoresThenAdThenPlayer() {
        // Stored with a placeholder URL and some progress, to show which fields the click
        // replaces.
        Episode seen = episode(20112, "old");
        seen.setDurationViewed(500);
        seen.setTotalDuration(2000);
        repo().insertEpisode(seen);
        SeriesDetailActivity activity = detail("201");
        RecyclerView episodes = activity.findViewById(R.id.recycler_episodes);
        waitUntil(() -> episodes.getChildCount() == 3);
        // Row 1 is episode 20112; clicking it marks the series recently viewed and stores the
        // server's copy of the episode.
        episodes.getChildAt(1).performClick();
        assertTrue(repo().getSeries(201).isRecentlyViewed());
        // The server's copy is stored, keeping the progress already made.
        Episode stored = repo().getEpisode(20112);
        assertEquals("http://127.0.0.1:8088/media/episode/20112.wav", stored.getUrl());
        assertEquals(500, stored.getDurationViewed());
        assertEquals(2000, stored.getTotalDuration());

        Intent player = throughAds(activity);
        assertEquals(EpisodePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives all three season 1 episodes and the clicked position, series and
        // season.
        assertEquals(3, player.<Episode>getParcelableArrayListExtra("episodes").size());
        assertEquals(1, player.getIntExtra("episode_position", -1));
        assertEquals(201, player.getIntExtra("series_id", 0));
        assertEquals(1, player.getIntExtra("season_selected", 0));
        // Built from the intent as read back from the Parcel, so the episode list is read as the
        // player would receive it.
        EpisodePlayerActivity playing = Robolectric.buildActivity(EpisodePlayerActivity.class, player).setup().get();
        // The progress kept, the player offers to resume.
        waitUntil(() -> requested("PUT /api/series/episode/20112/update?code=") && dialog(playing, "fragment_resume") != null);
    }

    @Test
    public void hiddenRatingAsksThePinFirst() {
        // Series 204 has a hidden rating and two episodes.
        SeriesDetailActivity activity = detail("204");
        RecyclerView episodes = activity.findViewById(R.id.recycler_episodes);
        waitUntil(() -> episodes.getChildCount() == 2);
        // This series has no trailer link.
        activity.findViewById(R.id.button_trailer).performClick();
        assertEquals(activity.getString(R.string.message_youtube_app_failure), ShadowToast.getTextOfLatestToast());

        episodes.getChildAt(0).performClick();
        answerPin(activity, "0000", R.id.password_ok);
        advance(Duration.ofSeconds(1));
        // A wrong PIN starts no ad screen, even after a second.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        episodes.getChildAt(0).performClick();
        answerPin(activity, "1234", R.id.password_ok);
        // With the right PIN, the path runs through the ad screen to the episode player.
        assertEquals(EpisodePlayerActivity.class.getName(), throughAds(activity).getComponent().getClassName());
    }

    @Test
    public void episodePlaysToTheEndAndNextPlaysTheNext() {
        // Position 0 is episode 20111, which playerIntent stores before the screen starts.
        ActivityController<EpisodePlayerActivity> controller = Robolectric.buildActivity(EpisodePlayerActivity.class, playerIntent(0)).setup();
        EpisodePlayerActivity activity = controller.get();
        waitUntil(() -> requested("PUT /api/series/episode/20111/update?code="));
        assertTrue(requested("/api/subtitle/all/?videoUrl=http%3A%2F%2F127.0.0.1%3A8088%2Fmedia%2Fepisode%2F20111.wav"));
        playToEnd(activity);
        // The Arabic subtitle file is fetched while the episode plays.
        assertTrue(requested("GET /subtitles/20111-ar.vtt"));
        assertTrue(repo().getEpisode(20111).isEnded());
        View next = activity.findViewById(R.id.btn_next_eps);
        // The next button appears once the episode has ended.
        assertEquals(View.VISIBLE, next.getVisibility());

        // A subtitle chosen now keeps the place (the end); the next episode starts at its beginning.
        activity.findViewById(R.id.exo_display_subtitle).performClick();
        waitUntil(() -> dialog(activity, "fragment_subtitle") != null && dialog(activity, "fragment_subtitle").getDialog() != null);
        advance(Duration.ofMillis(100));
        ((ViewGroup) dialog(activity, "fragment_subtitle").getDialog().findViewById(R.id.recycler_view)).getChildAt(2).performClick();
        Player player = playerOf(activity);
        // A one-element array, because the listener can only write to an effectively final local.
        long[] startedAt = {-1};
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                // Records the position only when the item switched to is the next episode's
                // stream.
                if (item.localConfiguration.uri.toString().endsWith("/20112.wav")) {
                    startedAt[0] = player.getCurrentPosition();
                }
            }
        });
        next.performClick();
        // The next button hides as soon as it is pressed.
        assertEquals(View.GONE, next.getVisibility());
        waitUntil(() -> startedAt[0] >= 0);
        assertEquals(0, startedAt[0]);
        waitUntil(() -> requested("GET /media/episode/20112.wav"));
        assertTrue(requested("PUT /api/series/episode/20112/update?code="));
        assertTrue(requested("/api/subtitle/all/?videoUrl=http%3A%2F%2F127.0.0.1%3A8088%2Fmedia%2Fepisode%2F20112.wav"));
        // The next episode is stored in the database once it starts.
        assertEquals(20112, repo().getEpisode(20112).getId());

        // Recreated, the screen goes on from the episode reached.
        controller.recreate();
        // After recreate, controller.get() is the new activity; its next button moves on from
        // 20112 to 20113.
        controller.get().findViewById(R.id.btn_next_eps).performClick();
        waitUntil(() -> requested("PUT /api/series/episode/20113/update?code="));
    }

    @Test
    public void unstoredEpisodeIsStoredAndASubtitleAnswerAfterLeavingIsDropped() {
        List<Throwable> errors = new ArrayList<>();
        // Errors that no subscriber takes go to this list instead of ending the test.
        RxJavaPlugins.setErrorHandler(errors::add);
        // Only another episode is stored.
        Intent intent = playerIntent(1, episode(20113, "http://127.0.0.1:8088/media/episode/20113.wav"));
        TestScheduler io = holdIo();
        // Position 1 is 20112, which is not stored, while its requests wait on the held scheduler.
        ActivityController<EpisodePlayerActivity> controller = Robolectric.buildActivity(EpisodePlayerActivity.class, intent).setup();
        // The screen is left before any request has answered.
        controller.pause().stop();
        // The episode at position 1 is already in the database although io is still held.
        assertEquals(20112, repo().getEpisode(20112).getId());
        io.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        // Answers released after the screen was left must not raise errors.
        assertEquals(List.of(), errors);

        controller.start().resume();
        // The scheduler is still held, so each poll releases the screen's requests until the
        // stream is fetched.
        waitUntil(() -> {
            io.triggerActions();
            return requested("GET /media/episode/20112.wav");
        });
    }

    @Test
    public void lastEpisodeResumesAndOffersNoNext() {
        Episode seen = episode(20113, "http://127.0.0.1:8088/media/episode/20113.wav");
        seen.setDurationViewed(1500);
        seen.setTotalDuration(2000);
        // Position 2 is 20113, the last of season 1, stored with 1500 of 2000 ms viewed.
        EpisodePlayerActivity activity = player(2, seen);
        waitUntil(() -> dialog(activity, "fragment_resume") != null);
        dialog(activity, "fragment_resume").getView().findViewById(R.id.choice_yes).performClick();
        Player player = playerOf(activity);
        // Resuming starts at the stored 1500 ms or later.
        assertTrue(player.getCurrentPosition() >= 1500);
        // The play/pause key pauses, and pressed again plays on.
        keyUp(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.getPlayWhenReady());
        keyUp(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.getPlayWhenReady());
        playToEnd(activity);
        // On the last episode the next button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_eps).getVisibility());
    }

    @Test
    public void refusedSessionCheckRemovesTheCodeAndOpensLogin() {
        EpisodePlayerActivity activity = player(0);
        // Two minutes and one second of clock time reach the session check.
        advance(Duration.ofMinutes(2).plusSeconds(1));
        // The reply is handled on an io thread, which clears the code before it starts login.
        waitUntil(() -> repo().getActiveCode() == null && shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(requested("GET /api/check_token?"));
        // The check names the episode as series title, season and episode, URL-encoded.
        assertTrue(requested("movie=Harbor%20Lights%20S1%20E1"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login is started with CLEAR_TASK, so the player does not stay behind it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private Series fromServer(String id) {
        // Fetches the series through the repository, blocking the test thread.
        return repo().getSeries(id, "TESTCODE", "time", "token").blockingGet();
    }

    private static Episode episode(int id, String url) {
        // Only id and URL are set; viewed and total durations keep their defaults until a test
        // sets them.
        Episode episode = new Episode();
        episode.setId(id);
        episode.setUrl(url);
        return episode;
    }

    private SeriesDetailActivity detail(String seriesId) {
        // The intent has no component; buildActivity sets the class.
        Intent intent = new Intent().putExtra("series_id", seriesId);
        return Robolectric.buildActivity(SeriesDetailActivity.class, intent).setup().get();
    }

    /** The player as an episode click on Harbor Lights season 1 starts it, with the episode stored. */
    private EpisodePlayerActivity player(int position, Episode... stored) {
        return Robolectric.buildActivity(EpisodePlayerActivity.class, playerIntent(position, stored)).setup().get();
    }

    private Intent playerIntent(int position, Episode... stored) {
        // Series 201 and one episode are stored first, as the detail screen does before starting
        // the player.
        repo().insertSeries(fromServer("201"));
        ArrayList<Episode> episodes = new ArrayList<>(repo().getSeasonEpisodeList("201", "1", "TESTCODE", "time", "token").blockingGet());
        // Stores the given episode when one is passed, so the episode at the position may be
        // missing from the database; otherwise the one at the position, which must lie in 0 to 2
        // or get throws.
        repo().insertEpisode(stored.length > 0 ? stored[0] : episodes.get(position));
        return new Intent().putParcelableArrayListExtra("episodes", episodes)
                .putExtra("episode_position", position).putExtra("series_id", 201).putExtra("season_selected", 1);
    }

    /** From now on the screens' io work (their requests) waits until the returned scheduler runs it. */
    private static TestScheduler holdIo() {
        TestScheduler held = new TestScheduler();
        // The handler stays installed until set to null, which tests do after queuing the requests
        // they want late.
        RxJavaPlugins.setIoSchedulerHandler(io -> held);
        return held;
    }

    /** The screen's own key handling, reached when no focused view takes the key (here the controller has the focus and would). */
    private static void keyUp(EpisodePlayerActivity activity, int code) {
        // Calls onKeyUp directly, so the screen's handler runs even while another view has focus.
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static Player playerOf(EpisodePlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private void playToEnd(EpisodePlayerActivity activity) {
        Player player = playerOf(activity);
        // At most 100 steps of 500 ms, 50 seconds of looper time, before the assertion fails.
        for (int i = 0; i < 100 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
            advance(Duration.ofMillis(500));
        }
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Returns null when no fragment has the tag, which the waits above rely on.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the ad screen the detail starts for a result and hands its result back; returns what the detail starts then, as the system passes it on. */
    private Intent throughAds(SeriesDetailActivity activity) {
        // The ad screen is started only after this delay, as with the movie detail.
        advance(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AdsActivity.class.getName(), forResult.intent.getComponent().getClassName());
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, forResult.intent).setup().get();
        waitUntil(ads::isFinishing);
        // Hands the ad's result back; the detail screen then starts the episode player.
        shadowOf(activity).receiveResult(forResult.intent, shadowOf(ads).getResultCode(), null);
        Parcel parcel = Parcel.obtain();
        // Written into a Parcel and read back, so the extras come out as they would in another
        // process rather than as the same objects.
        shadowOf(activity).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        // Lets the Episode list in the extras be unparcelled into Episode objects.
        sent.setExtrasClassLoader(Episode.class.getClassLoader());
        return sent;
    }

    private static List<View> cards(View root) {
        List<View> found = new ArrayList<>();
        // A card is added without looking inside it; other groups are searched child by child in
        // order.
        if (root instanceof VideoCardView) {
            found.add(root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(cards(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    private static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(root)) {
            // Each card's title view gives the text, in the order the cards lie in the view tree.
            titles.add(((TextView) card.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
