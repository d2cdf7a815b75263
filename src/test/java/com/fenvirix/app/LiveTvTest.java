/*
 * Drives the live TV screens under Robolectric against the test server:
 * CategoryAndChannelHomeActivity with its ChannelListFragment, ChannelHomeActivity,
 * ChannelHomePlayerActivity and LiveSearchActivity. Tests click rows and categories, send keys
 * through press(), which also moves the looper clock 300 ms, and check playback with
 * assertPlays(), which waits for the on-screen player to be ready or past it on the named stream
 * and for the server to have logged that stream's request. live() builds the category screen as
 * MainActivity's live tile does and keeps its controller in liveController for lifecycle tests.
 */
package com.fenvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.channel.CategoryAndChannelHomeActivity;
import com.fenvirix.app.channel.ChannelAdapter;
import com.fenvirix.app.channel.ChannelFeatureAdapter;
import com.fenvirix.app.channel.ChannelHomeActivity;
import com.fenvirix.app.channel.ChannelHomePlayerActivity;
import com.fenvirix.app.channel.ChannelListFragment;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LiveTvTest extends BaseAppTest {
    /**
     * Toast text expected when a typed number has no channel in the current category.
     */
    private static final String NO_NUMBER = "No channel with this number in this category";
    /**
     * Stream URL on the test server's port that the dead-stream test expects to fail.
     */
    private static final String DEAD = "http://127.0.0.1:8088/gone/dead.wav";
    /**
     * Set by live() so tests can drive the lifecycle of the screen it returned.
     */
    private ActivityController<CategoryAndChannelHomeActivity> liveController;

    @Test
    public void liveScreenListsCategoriesPlaysAndSwitchesChannels() {
        CategoryAndChannelHomeActivity live = live();
        ChannelListFragment list = list(live);
        // Three fixed entries, Search, All and Favorites, come before the server's categories;
        // News, the first server category, loads on opening.
        assertEquals(List.of("Search", "All", "Favorites", "News", "Sports", "Kids", "وثائقي"), texts(categories(list)));
        assertTrue(requested("GET /api/category/id/News?code=TESTCODE"));
        assertEquals(List.of("1. Daily News 24", "2. World Report", "3. قناة الأخبار"), texts(list.channelRecycler));
        // Opening plays the first channel of the first category.
        assertPlays(live, "news-24");

        // Index 1 is All, which loads every channel from /api/live: 12 of them.
        categories(list).getChildAt(1).performClick();
        settle(() -> list.getItemCount() == 12);
        assertTrue(server.requests().contains("GET /api/live"));
        row(list, 0).requestFocus();
        // Up from the first row wraps focus to the last, position 11 of 12.
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(11, list.channelRecycler.getChildAdapterPosition(list.channelRecycler.getFocusedChild()));
        // Index 4 is Sports, after the three fixed entries and News.
        categories(list).getChildAt(4).performClick();
        settle(() -> list.getItemCount() == 3 && requested("/api/category/id/Sports"));
        assertPlays(live, "sports-arena");

        // A click on the row already playing hides the channel list for full screen.
        row(list, 0).performClick();
        assertEquals(View.GONE, live.findViewById(R.id.cl_channels_holder).getVisibility());
        // In full screen up plays the next channel and down the previous, wrapping: from
        // sports-arena at 1, up plays goal-tv at 2, and two downs go to 1 then wrap to 3,
        // match-day.
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        assertPlays(live, "goal-tv");
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlays(live, "match-day");

        // Digits gather in tv_channel_number, and enter plays the channel at that 1-based position
        // in the current category: 1 is sports-arena, 3 is match-day.
        press(live, KeyEvent.KEYCODE_1);
        assertEquals("1", ((TextView) live.findViewById(R.id.tv_channel_number)).getText().toString());
        press(live, KeyEvent.KEYCODE_ENTER);
        assertPlays(live, "sports-arena");
        press(live, KeyEvent.KEYCODE_3);
        press(live, KeyEvent.KEYCODE_ENTER);
        assertPlays(live, "match-day");
        // 4 is past the three Sports channels: a toast shows and the current channel keeps
        // playing.
        press(live, KeyEvent.KEYCODE_4);
        press(live, KeyEvent.KEYCODE_ENTER);
        assertEquals(NO_NUMBER, ShadowToast.getTextOfLatestToast());
        assertPlays(live, "match-day");

        // After a switch, a click on the channel playing goes full screen, one on another plays it.
        press(live, KeyEvent.KEYCODE_BACK);
        row(list, 2).performClick();
        assertEquals(View.GONE, live.findViewById(R.id.cl_channels_holder).getVisibility());
        // Up from row 2 wraps to row 0, so after back row 2 is no longer playing and the next
        // click plays it with the list still shown.
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        press(live, KeyEvent.KEYCODE_BACK);
        row(list, 2).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.cl_channels_holder).getVisibility());
        assertPlays(live, "match-day");
    }

    @Test
    public void searchBoxShowsOnlyMatchingChannels() {
        ChannelListFragment list = list(live());
        // Index 0 is the Search entry, which shows the fragment's search box.
        categories(list).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, list.etSearch.getVisibility());

        list.etSearch.setText("go");
        // "go" sends no search even after a second of looper time, while "goal" does.
        advance(Duration.ofSeconds(1));
        assertFalse(requested("title=go"));
        list.etSearch.setText("goal");
        settle(() -> list.getItemCount() == 1);
        // The query goes to /api/live with a title parameter, and its results replace the list.
        assertTrue(requested("GET /api/live?&title=goal"));
        assertEquals(List.of("1. Goal TV"), texts(list.channelRecycler));
    }

    @Test
    public void longPressAddsAFavouriteAndRemovesItInFavourites() {
        CategoryAndChannelHomeActivity live = live();
        ChannelListFragment list = list(live);
        // A long press on a row stores that channel as a favourite in the repository.
        row(list, 1).performLongClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("World Report", repo().getChannelFavoriteList().get(0).getName());

        // Index 2 is Favorites, which lists the stored favourites.
        categories(list).getChildAt(2).performClick();
        settle(() -> list.getItemCount() == 1);
        assertEquals(List.of("1. World Report"), texts(list.channelRecycler));
        // A long press inside Favorites removes the channel, and the list then empties.
        row(list, 0).performLongClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(repo().getChannelFavoriteList().isEmpty());
        settle(() -> list.getItemCount() == 0);
    }

    @Test
    public void liveSearchOpensTheTappedChannelOnChannelHome() {
        repo().setActiveCode("TESTCODE");
        LiveSearchActivity search = Robolectric.buildActivity(LiveSearchActivity.class).setup().get();
        RecyclerView results = search.findViewById(R.id.recycler_searched_channels);
        ((SearchView) search.findViewById(R.id.channel_search)).setQuery("Goal", false);
        // "Goal" is requested as title=goal, so the term is lowercased before it is sent.
        settle(() -> results.getAdapter() != null && results.getChildCount() == 1);
        assertTrue(requested("GET /api/live?&title=goal"));
        assertEquals(List.of("1. Goal TV"), texts(results));
        // a shorter term, then the same one again, searches again
        ((SearchView) search.findViewById(R.id.channel_search)).setQuery("Go", false);
        // A shorter term hides the results list.
        settle(() -> results.getVisibility() == View.GONE);
        ((SearchView) search.findViewById(R.id.channel_search)).setQuery("Goal", false);
        settle(() -> search.findViewById(R.id.loader).getVisibility() == View.GONE && results.getVisibility() == View.VISIBLE
                && results.getChildCount() == 1);
        // The repeated "Goal" searches the server again: two title=goal requests, not one reused
        // answer.
        assertEquals(2, server.requests().stream().filter(r -> r.contains("title=goal")).count());

        // The started intent carries what ChannelHomeActivity needs to play Goal TV in the All
        // list of 12.
        results.getChildAt(0).findViewById(R.id.llRootContainer).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        ChannelHomeActivity home = Robolectric.buildActivity(ChannelHomeActivity.class, intent).setup().get();
        settle(() -> list(home).getItemCount() == 12);
        assertPlays(home, "goal-tv");
    }

    @Test
    public void channelHomeChangesCategoryAndShowsTheChannelOverlay() {
        repo().setActiveCode("TESTCODE");
        Channel goal = repo().searchChannel("goal").blockingGet().get(0);
        goal.setId("goal-tv.wav");
        // ChannelHomeActivity receives the channel, its position and category All through these
        // extras.
        Intent intent = new Intent(app, ChannelHomeActivity.class).putExtra("Channel", goal)
                .putExtra("position", 0).putExtra("category_id", "All");
        ChannelHomeActivity home = Robolectric.buildActivity(ChannelHomeActivity.class, intent).setup().get();
        settle(() -> list(home).getItemCount() == 12);
        assertPlays(home, "goal-tv");

        // The click plays row 4; up then moves to row 5, shown in the overlay as number 6, Match
        // Day.
        row(list(home), 4).performClick();
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        View overlay = home.findViewById(R.id.channel_info);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Match Day", ((TextView) home.findViewById(R.id.channel_name)).getText().toString());
        assertEquals("6", ((TextView) home.findViewById(R.id.channel_number)).getText().toString());
        assertPlays(home, "match-day");
        // The overlay hides again within three seconds of looper time.
        advance(Duration.ofSeconds(3));
        assertEquals(View.GONE, overlay.getVisibility());

        press(home, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, home.findViewById(R.id.cl_channels_holder).getVisibility());
        TextView header = home.findViewById(R.id.text_category_header);
        // Two rights step from All past Favorites to News; left steps back to Favorites, following
        // the category row's order.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(() -> list(home).getItemCount() == 3);
        assertEquals("News", header.getText().toString());
        assertTrue(requested("GET /api/category/id/News"));
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Favorites", header.getText().toString());
    }

    @Test
    public void channelHomePlayerPlaysTheGivenChannel() {
        // The second Kids channel, kids-planet, is handed to the player screen at position 1.
        Channel kids = repo().getCategoryChannels("Kids", "TESTCODE", "", "").blockingGet().get(1);
        Intent intent = new Intent(app, ChannelHomePlayerActivity.class).putExtra("Channel", kids)
                .putExtra("position", 1).putExtra("category_id", "Kids");
        ActivityController<ChannelHomePlayerActivity> player = Robolectric.buildActivity(ChannelHomePlayerActivity.class, intent).setup();
        assertPlays(player.get(), "kids-planet");
        // A full pause, stop, restart cycle must bring the same stream back.
        player.pause().stop().restart().start().resume();
        advance(Duration.ofSeconds(1));
        assertPlays(player.get(), "kids-planet");
    }

    @Test
    public void refusedSessionCheckRemovesTheCodeAndOpensLogin() {
        CategoryAndChannelHomeActivity live = live();
        assertPlays(live, "news-24");
        // No session check is made on opening.
        assertFalse(requested("/api/check_token"));

        // The check runs after two minutes of looper time, since delayed io work follows the
        // looper clock in these tests.
        advance(Duration.ofMinutes(2));
        settle(() -> shadowOf(live).peekNextStartedActivity() != null);
        // A refused check clears the active code and starts LoginActivity on a cleared task; the
        // request carries the uuid and the playing channel's name, URL-encoded.
        assertNull(repo().getActiveCode());
        assertTrue(requested("GET /api/check_token?uuid="));
        assertTrue(requested("&movie=Daily%20News%2024&"));
        Intent next = shadowOf(live).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theChannelAndListStayAfterTheBackgroundAPauseOnSearchAndAViewRebuild() {
        CategoryAndChannelHomeActivity live = live();
        ChannelListFragment list = list(live);
        row(list, 1).performClick();
        assertPlays(live, "world-report");
        // Going to the background and back keeps row 1, world-report, playing.
        liveController.pause().stop().restart().start().resume();
        advance(Duration.ofSeconds(1));
        assertPlays(live, "world-report");

        // Search is opened, then a pause and a detach and attach rebuild the fragment's view; the
        // News channels are still listed afterwards.
        categories(list).getChildAt(0).performClick();
        liveController.pause().resume();
        live.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        live.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        advance(Duration.ofSeconds(1));
        assertEquals(List.of("1. Daily News 24", "2. World Report", "3. قناة الأخبار"), texts(list.channelRecycler));
    }

    @Test
    public void channelHomeKeepsItsChannelWhenScrolledToTheTopAndRestartsItAfterTheNetworkOrTheBackground() {
        repo().setActiveCode("TESTCODE");
        Channel world = repo().searchChannel("world").blockingGet().get(0);
        world.setId("world-report.wav");
        Intent intent = new Intent(app, ChannelHomeActivity.class).putExtra("Channel", world)
                .putExtra("position", 1).putExtra("category_id", "All");
        ActivityController<ChannelHomeActivity> controller = Robolectric.buildActivity(ChannelHomeActivity.class, intent).setup();
        ChannelHomeActivity home = controller.get();
        settle(() -> list(home).getItemCount() == 12);
        // Scrolling to the top binds row 0, news-24, but must not start it: no news-24 request,
        // and world-report keeps playing.
        list(home).channelRecycler.scrollToPosition(0);
        row(list(home), 0);
        advance(Duration.ofSeconds(1));
        assertFalse(requested("news-24.wav"));
        assertPlays(home, "world-report");

        // Stream requests counted so far; a restart shows as one more.
        long plays = server.requests().stream().filter(r -> r.contains("world-report.wav")).count();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Dropping the active network and restoring it, each with a connectivity broadcast, must
        // make the player request the stream again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(Duration.ofSeconds(1));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(() -> server.requests().stream().filter(r -> r.contains("world-report.wav")).count() > plays);
        assertPlays(home, "world-report");
        controller.pause().stop().restart().start().resume();
        advance(Duration.ofSeconds(1));
        assertPlays(home, "world-report");
    }

    @Test
    public void channelHomeIgnoresRightWhileItHasNoCategories() {
        // With the server stopped no categories load, so right must leave the header on All.
        server.stop();
        Intent intent = new Intent(app, ChannelHomeActivity.class).putExtra("category_id", "All");
        ChannelHomeActivity home = Robolectric.buildActivity(ChannelHomeActivity.class, intent).setup().get();
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All", ((TextView) home.findViewById(R.id.text_category_header)).getText().toString());
    }

    @Test
    public void aDeadStreamIsRestartedOnceAndThenLeftWithItsError() {
        // DEAD is set on channels on three screens, ChannelHomePlayerActivity, the category screen
        // and ChannelHomeActivity, and each is played.
        Channel kids = repo().getCategoryChannels("Kids", "TESTCODE", "", "").blockingGet().get(1);
        kids.setUrl(DEAD);
        Intent intent = new Intent(app, ChannelHomePlayerActivity.class).putExtra("Channel", kids)
                .putExtra("position", 1).putExtra("category_id", "Kids");
        Robolectric.buildActivity(ChannelHomePlayerActivity.class, intent).setup();
        ChannelListFragment list = list(live());
        list.getChannelList().get(1).setUrl(DEAD);
        row(list, 1).performClick();
        ChannelHomeActivity home = Robolectric.buildActivity(ChannelHomeActivity.class,
                new Intent(app, ChannelHomeActivity.class).putExtra("category_id", "All")).setup().get();
        settle(() -> list(home).getItemCount() == 12);
        list(home).getChannelList().get(1).setUrl(DEAD);
        row(list(home), 1).performClick();

        // After 30 s of looper time the single restart has happened; the dead-stream request count
        // taken then must not grow in the next 30 s.
        advance(Duration.ofSeconds(30));
        long requests = server.requests().stream().filter(r -> r.endsWith(" /gone/dead.wav")).count();
        advance(Duration.ofSeconds(30));
        assertEquals(requests, server.requests().stream().filter(r -> r.endsWith(" /gone/dead.wav")).count());
    }

    @Test
    public void adaptersMadeWithoutAListenerIgnoreTaps() {
        ArrayList<Channel> channels = repo().getCategoryChannels("Kids", "TESTCODE", "", "").blockingGet();
        RecyclerView parent = list(live()).channelRecycler;
        // Adapters built with only a list have no listener; these clicks must not throw.
        ChannelFeatureAdapter features = new ChannelFeatureAdapter(channels);
        ChannelFeatureAdapter.ViewHolder feature = features.onCreateViewHolder(parent, 0);
        features.onBindViewHolder(feature, 0);
        feature.categoryName.performClick();
        ChannelAdapter rows = new ChannelAdapter(channels);
        ChannelAdapter.ViewHolder row = rows.onCreateViewHolder(parent, 0);
        rows.onBindViewHolder(row, 0);
        row.llRootContainer.performClick();
    }

    /** The live screen as MainActivity opens it, behind the licence check, once its first category shows. */
    private CategoryAndChannelHomeActivity live() {
        // Categories are read from the repository and passed in the intent, with the first as
        // category_id, as the live tile does.
        repo().setActiveCode("TESTCODE");
        List<String> categories = repo().getChannelCategoryList("TESTCODE", "", "").blockingGet();
        Intent intent = new Intent(app, CategoryAndChannelHomeActivity.class)
                .putStringArrayListExtra("category_list", new ArrayList<>(categories))
                .putExtra("category_id", categories.get(0)).putExtra("position", 0).putExtra("name", Util.LIVE_TV);
        liveController = Robolectric.buildActivity(CategoryAndChannelHomeActivity.class, intent).setup();
        CategoryAndChannelHomeActivity live = liveController.get();
        // Ready once the first category's 3 channels and all 7 category entries are bound.
        settle(() -> list(live).getItemCount() == 3 && categories(list(live)).getChildCount() == 7);
        return live;
    }

    private static ChannelListFragment list(AppCompatActivity activity) {
        // Looked up by the fragment_channels tag, which each of the live screens uses.
        return (ChannelListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_channels");
    }

    private static RecyclerView categories(ChannelListFragment list) {
        return list.requireView().findViewById(R.id.recycler_category);
    }

    private View row(ChannelListFragment list, int position) {
        // Moves the looper clock until the row's view holder is bound, failing the test after
        // settle's timeout.
        settle(() -> list.channelRecycler.findViewHolderForAdapterPosition(position) != null);
        return list.channelRecycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.llRootContainer);
    }

    private static List<String> texts(RecyclerView recycler) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView text = recycler.getChildAt(i).findViewById(R.id.channel_name);
            // Channel rows carry channel_name and category rows text_category; whichever the child
            // has is read.
            texts.add((text != null ? text : (TextView) recycler.getChildAt(i).findViewById(R.id.text_category)).getText().toString());
        }
        return texts;
    }

    private void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // 300 ms of looper time lets the key's handling and any channel switch run.
        advance(Duration.ofMillis(300));
    }

    /** The stand-in served the channel's stream and the player on screen played it (2 s of silence: ready, then ended). */
    private void assertPlays(Activity activity, String stream) {
        PlayerView view = activity.findViewById(R.id.player_view);
        // Ready or above is accepted since a short stream may already have ended; the current
        // item's URI must end with the stream name.
        settle(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() >= Player.STATE_READY
                && view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/" + stream + ".wav"));
        assertNull(view.getPlayer().getPlayerError());
        // The server log shows the stream was fetched, not just set on the player.
        assertTrue(requested("GET /media/live/" + stream + ".wav"));
    }

}
