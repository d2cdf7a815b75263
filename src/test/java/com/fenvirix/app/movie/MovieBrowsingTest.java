/*
 * Drives the movie screens end to end under Robolectric against the local server: each test seeds
 * the repository (active code, hidden-content flag, stored movies), builds an activity, waits for
 * its adapters or views to fill, then checks what is shown, which requests reached the server and
 * which activity is started next. The private helpers walk the view tree depth first to collect
 * header names, card views, texts or the first view of a type, and page() selects a grid header
 * and reads the cards of the page that header loads. texts and find are package-visible because
 * MoviePlaybackTest reuses them.
 */
package com.fenvirix.app.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.fenvirix.app.BaseAppTest;
import com.fenvirix.app.R;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.trailer.TrailerActivity;
import com.fenvirix.standin.StandInServer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MovieBrowsingTest extends BaseAppTest {

    /**
     * Runs before every test, so each screen built below finds an active code, the same code that
     * store() passes to getMovieFromApi.
     */
    @Before
    public void activate() {
        repo().setActiveCode("TESTCODE");
    }

    @Test
    public void gridHeadersAndThePageEachHeaderLoads() {
        // Set before the activity is built so the grid's first load already uses it;
        // browseScreenHasARowPerCategory leaves it off and so sees all seven titles.
        repo().setHideContent(true);
        // Movie 103 is stored with viewed progress and 105 as a favourite, so the Recently viewed
        // page (position 1) and the Favorites page (position 2) each show one title below.
        store("103", 1000, false);
        store("105", 0, true);
        Activity activity = Robolectric.buildActivity(MovieGridActivity.class).setup().get();
        // The grid is a platform fragment, so it is looked up through getFragmentManager rather
        // than a support fragment manager.
        MovieGridFragment grid = (MovieGridFragment) activity.getFragmentManager().findFragmentById(R.id.movie_grid_fragment);
        // The headers arrive asynchronously; reading them before the adapter has items would give
        // an empty list.
        waitUntil(() -> grid.getAdapter().size() > 0);
        // Header positions used below follow this order: 0 Recently added, 1 Recently viewed, 2
        // Favorites, 3 Action, 4 Drama, 7 All.
        assertEquals(List.of("Recently added", "Recently viewed", "Favorites", "Action", "Drama", "Kids",
                "Ramadan Specials", "All"), headers(grid));

        // API pages leave out the hidden ratings (Iron Harbor is R, the desert film +18)
        List<String> allVisible = List.of("Midnight Chase", "The Quiet Field", "Paper Boats", "Little Lantern", "Lanterns of Ramadan");
        assertEquals(allVisible, page(grid, 0));
        assertEquals(List.of("The Quiet Field"), page(grid, 1));
        assertEquals(List.of("Paper Boats"), page(grid, 2));
        // Position 4 is Drama; with the desert film hidden only The Quiet Field is left, and the
        // page is loaded by category id, which the next assertion checks by its request path.
        assertEquals(List.of("The Quiet Field"), page(grid, 4));
        assertTrue(requested("/api/movie/category/id/12?"));
        assertEquals(allVisible, page(grid, 7));

        // card() finds the MovieCardView whose texts include the title; clicking it opens the
        // detail screen with that movie's id.
        card(grid.getMainFragment().getView(), "Paper Boats").performClick();
        // getNextStartedActivity removes the intent it returns, so the later call for the search
        // screen sees only the next start.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("105", detail.getStringExtra("movie_id"));
        grid.getTitleViewAdapter().getSearchAffordanceView().performClick();
        assertEquals(MovieSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second grid is built after the language change; its fourth header, Action in the
        // English list, now reads in Arabic.
        repo().setLanguage("ar");
        Activity arabic = Robolectric.buildActivity(MovieGridActivity.class).setup().get();
        MovieGridFragment arabicGrid = (MovieGridFragment) arabic.getFragmentManager().findFragmentById(R.id.movie_grid_fragment);
        waitUntil(() -> arabicGrid.getAdapter().size() > 0);
        assertEquals("أكشن", headers(arabicGrid).get(3));
    }

    @Test
    public void browseScreenHasARowPerCategory() {
        MovieHomeActivity activity = Robolectric.buildActivity(MovieHomeActivity.class).setup().get();
        MovieBrowseFragment browse = (MovieBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.movie_browse_fragment);
        // The browse adapter is set only after the categories load, so the cast on the next lines
        // needs it non-null first.
        waitUntil(() -> browse.getAdapter() != null);
        advance(Duration.ofMillis(500));
        // Rows fill after the adapter is set; waiting on the first row (All) is enough for this
        // check because the other rows are read in the same pass.
        waitUntil(() -> ((ListRow) browse.getAdapter().get(0)).getAdapter().size() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < browse.getAdapter().size(); i++) {
            ListRow row = (ListRow) browse.getAdapter().get(i);
            // Each row becomes "header [titles]", so one list comparison checks both row order and
            // each row's contents.
            rows.add(row.getHeaderItem().getName() + " " + titles(row.getAdapter()));
        }
        // Hiding is off here, so All holds all seven titles, including Iron Harbor and the desert
        // film that the grid test hides.
        assertEquals(List.of("All [Midnight Chase, Iron Harbor, The Quiet Field, رحلة الصحراء, Paper Boats, Little Lantern, Lanterns of Ramadan]",
                "Action [Midnight Chase, Iron Harbor]", "Drama [The Quiet Field, رحلة الصحراء]",
                "Kids [Paper Boats, Little Lantern]", "Ramadan Specials [Lanterns of Ramadan]"), rows);

        advance(Duration.ofMillis(300));
        card(activity.getWindow().getDecorView(), "Iron Harbor").performClick();
        // Iron Harbor's card carries movie id 102 into the detail intent.
        assertEquals("102", shadowOf(activity).getNextStartedActivity().getStringExtra("movie_id"));
    }

    @Test
    public void browseScreenOutlivesItsCategoriesFailing() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add); // where an error no consumer takes goes: on a device, the app ends
        // With the server stopped, the categories request fails and the screen shows its failure
        // toast.
        server.stop();
        Robolectric.buildActivity(MovieHomeActivity.class).setup();
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.message_category_failure)));
        // A new server is started on the same port and assigned to the field, so later request
        // checks look at it.
        server = StandInServer.start(8088);
        advance(Duration.ofMillis(500));
        // The screen asks for all movies again once the server answers, after the 500 ms advance.
        waitUntil(() -> requested("GET /api/movie/all?"));
        long until = System.currentTimeMillis() + 1000;
        // Ends as soon as any error reaches the handler, or after one second of wall-clock time
        // with none.
        waitUntil(() -> !crashes.isEmpty() || System.currentTimeMillis() > until);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void screensLeftBeforeTheirRepliesShowThemOnReturn() {
        // Both screens are only created and started, not resumed, so their replies are still
        // pending when they are stopped.
        ActivityController<MovieGridActivity> grid = Robolectric.buildActivity(MovieGridActivity.class).create().start();
        ActivityController<MovieDetailActivity> detail = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent(app, MovieDetailActivity.class).putExtra("movie_id", "101")).create().start();
        // pressed before the movie has come: nothing to act on yet
        detail.get().findViewById(R.id.button_play).performClick();
        detail.get().findViewById(R.id.button_favorite).performClick();
        grid.stop();
        detail.stop();
        // Restarted and resumed, each screen must still fill: the headers adapter gains rows and
        // the detail title gets text.
        grid.restart().resume();
        detail.restart().resume();
        MovieGridFragment headers = (MovieGridFragment) grid.get().getFragmentManager().findFragmentById(R.id.movie_grid_fragment);
        waitUntil(() -> headers.getAdapter().size() > 0);
        waitUntil(() -> ((TextView) detail.get().findViewById(R.id.title)).getText().length() > 0);
    }

    @Test
    public void searchByTitleOrDescriptionClearsTheOtherField() {
        MovieSearchActivity activity = Robolectric.buildActivity(MovieSearchActivity.class).setup().get();
        MovieSearchFragment results = (MovieSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_movie_search");
        EditText title = activity.findViewById(R.id.search_title);
        EditText description = activity.findViewById(R.id.search_description);
        // Although 800 ms pass with "ha" in the field, no search is sent for it; only "harbor" is
        // searched.
        description.setText("ha");
        advance(Duration.ofMillis(800));
        description.setText("harbor");
        advance(Duration.ofMillis(800));
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().size() > 0);
        assertEquals(List.of("Iron Harbor"), titles(results.getAdapter()));
        assertFalse(requested("/api/movie/search/description/ha?"));

        // Typing a title empties the description field, as the assertion after the search shows.
        title.setText("chase");
        advance(Duration.ofMillis(800));
        waitUntil(() -> titles(results.getAdapter()).equals(List.of("Midnight Chase")));
        assertTrue(requested("/api/movie/search/title/chase?"));
        assertEquals("", description.getText().toString());
        // the cleared description does not clear the title in turn
        advance(Duration.ofSeconds(2));
        assertEquals("chase", title.getText().toString());

        // A title of spaces alone is emptied rather than searched.
        title.setText("   ");
        advance(Duration.ofMillis(800));
        assertEquals("", title.getText().toString());
    }

    @Test
    public void detailShowsTheMovieTogglesFavouriteAndPlaysTrailers() {
        // Turning the intro on makes the detail screen hold a web player for the trailer, which
        // the last part of the test drives.
        repo().setAutoIntro(true);
        Movie seen = repo().getMovieFromApi("101", "TESTCODE", "", "").blockingGet();
        // 2910000 of 5820000 ms viewed is half the movie, so the progress bar below reads 50;
        // 5820000 ms is 97 minutes, matching the 01 H 37 Min shown.
        seen.setDurationViewed(2910000);
        seen.setTotalDuration(5820000);
        repo().insertMovie(seen);
        MovieDetailActivity activity = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent(app, MovieDetailActivity.class).putExtra("movie_id", "101")).setup().get();
        waitUntil(() -> ((TextView) activity.findViewById(R.id.title)).getText().length() > 0);
        // texts() lists every TextView in layout order, so this checks the title, rating,
        // certificate, duration, description and play label together.
        assertEquals(List.of("Midnight Chase", "7.2", "PG-13", "", "", "01 H 37 Min",
                "A courier races across the city before dawn.", "Play"), texts(activity.findViewById(android.R.id.content)));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.pb_watched_duration)).getProgress());
        // The poster and banner are fetched from the server only after the clock moves on.
        advance(Duration.ofMillis(300));
        waitUntil(() -> requested("/img/movie/101-poster.png") && requested("/img/movie/101-banner.png"));

        ImageView favourite = activity.findViewById(R.id.button_favorite);
        // Each press flips the stored favourite flag and swaps the icon between the filled and the
        // outline drawable.
        favourite.performClick();
        assertTrue(repo().getMovieFromDatabase(101).isFavorite());
        assertEquals(R.drawable.ic_fav_filled, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        favourite.performClick();
        assertFalse(repo().getMovieFromDatabase(101).isFavorite());
        assertEquals(R.drawable.ic_fav, shadowOf(favourite.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.button_trailer).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        assertEquals("StandIn0101", trailer.getStringExtra("video_id"));

        // the intro's web player starts once the system reports the network; its page then reports
        // the iframe ready and the screen loads the trailer
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast before the WebView is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // find() returns the first WebView inside the player view, whose page talks to the app
        // through the bridge registered under that name.
        WebView web = find(activity.findViewById(R.id.youtube_player_view), WebView.class);
        YouTubePlayerBridge page = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        page.sendYouTubeIFrameAPIReady();
        page.sendReady();
        advance(Duration.ofMillis(100));
        // Once the bridge reports ready, the player loads the trailer by calling loadVideo through
        // a javascript: URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:loadVideo('StandIn0101'"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_player_view).getVisibility());
    }

    /**
     * Header names in adapter order; every item is cast to Row, so a non-row item would throw.
     */
    private static List<String> headers(MovieGridFragment grid) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().size(); i++) {
            headers.add(((Row) grid.getAdapter().get(i)).getHeaderItem().getName());
        }
        return headers;
    }

    /** Selects the header and returns the titles its page shows. */
    private List<String> page(MovieGridFragment grid, int position) {
        // Selecting a header swaps the main fragment; the clock is moved before and after the page
        // fragment appears so its cards can load and lay out.
        grid.setSelectedPosition(position);
        advance(Duration.ofMillis(300));
        waitUntil(() -> grid.getMainFragment() instanceof MovieListPageFragment && grid.getMainFragment().getView() != null);
        advance(Duration.ofMillis(500));
        List<String> titles = new ArrayList<>();
        // Cards are read in view-tree order, which is the order the page lays them out.
        for (View card : cards(grid.getMainFragment().getView(), new ArrayList<>())) {
            titles.add(((TextView) card.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void store(String id, long viewed, boolean favourite) {
        // Fetches the movie from the server, blocking the test thread, then stores it with the
        // given viewed time and favourite flag.
        Movie movie = repo().getMovieFromApi(id, "TESTCODE", "", "").blockingGet();
        movie.setDurationViewed(viewed);
        movie.setIsFavorite(favourite);
        repo().insertMovie(movie);
    }

    private static List<String> titles(ObjectAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            // Every adapter item is cast to Movie; an adapter holding anything else would throw
            // here.
            titles.add(((Movie) adapter.get(i)).getTitle());
        }
        return titles;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A TextView and its subclasses, such as buttons and edit fields, add their text; other
        // views add nothing, and groups are walked child by child in order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<View> cards(View view, List<View> found) {
        // A card is added without looking inside it, so nested views never count as further cards.
        if (view instanceof MovieCardView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static View card(View root, String title) {
        for (View card : cards(root, new ArrayList<>())) {
            // Matches the whole text of one TextView in the card, not a substring.
            if (texts(card).contains(title)) {
                return card;
            }
        }
        // Fails the test by name when no card shows the title, rather than returning null.
        throw new AssertionError("no card " + title);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The root itself is returned when it matches; otherwise the first match in depth-first
        // order, or null when none is found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
