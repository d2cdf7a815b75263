/*
 * Drives MainActivity under Robolectric against the test server: the featured-movie rotation, its
 * play and favourite buttons, the tiles that start other screens, the Series, Settings and
 * Favourites tabs, and the back-key exit dialog. Most tests go through home(), which sets an
 * active code and SplashActivity.repo before building the activity and waits until the dashboard
 * fragment shows a content rating. Started screens are read with started(), which polls the shadow
 * activity's next started intent while the main looper runs; features rotate only when advance()
 * moves the looper clock.
 */
package com.fenvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.channel.CategoryAndChannelHomeActivity;
import com.fenvirix.app.channel.ChannelRadioActivity;
import com.fenvirix.app.model.Movie;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.movie.MainSnaFragment;
import com.fenvirix.app.movie.MovieDetailActivity;
import com.fenvirix.app.movie.MovieGridActivity;
import com.fenvirix.app.series.SeriesDetailActivity;
import com.fenvirix.app.series.SeriesDetailFragment;
import com.fenvirix.app.series.SeriesGridActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home dashboard, its tabs and the way out, from MainActivity. */
public class HomeTest extends BaseAppTest {

    @Test
    public void homeRotatesTheFeaturesAndItsTilesAndPlayOpenTheirScreens() {
        // The ad host (media-host.example) is not rebuilt here: its request fails, and the
        // features load all the same.
        MainActivity home = home();
        assertEquals("Lanterns of Ramadan", text(home, R.id.title));
        assertEquals("PG", text(home, R.id.content_rating));
        assertEquals("7.4", text(home, R.id.rating));
        // The poster request is awaited so the feature's image load has begun; the feature list
        // request is checked to carry the code set in home().
        waitUntil(() -> requested("GET /img/movie/107-poster.png"));
        assertTrue(requested("GET /api/list/features?code=TESTCODE"));
        home.findViewById(R.id.button_play).performClick();
        // Play on feature 107 starts MovieDetailActivity with the id as a String extra.
        Intent play = started(home);
        assertEquals(MovieDetailActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("107", play.getStringExtra("movie_id"));

        // Ten seconds of looper time moves the rotation on by one feature, from 107 to 105.
        advance(Duration.ofSeconds(10));
        assertEquals("Paper Boats", text(home, R.id.title));
        home.findViewById(R.id.button_play).performClick();
        assertEquals("105", started(home).getStringExtra("movie_id"));

        home.findViewById(R.id.tvLive).performClick();
        Intent live = started(home);
        assertEquals(CategoryAndChannelHomeActivity.class.getName(), live.getComponent().getClassName());
        // The live tile passes every channel category in server order, and News, the first of
        // them, as category_id.
        assertEquals(Arrays.asList("News", "Sports", "Kids", "وثائقي"), live.getStringArrayListExtra("category_list"));
        assertEquals("News", live.getStringExtra("category_id"));
        home.findViewById(R.id.tvRadio).performClick();
        assertEquals(ChannelRadioActivity.class.getName(), started(home).getComponent().getClassName());
        home.findViewById(R.id.tvMovie).performClick();
        assertEquals(MovieGridActivity.class.getName(), started(home).getComponent().getClassName());
        home.findViewById(R.id.tvTvSeries).performClick();
        assertEquals(SeriesGridActivity.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void hideContentLeavesHiddenRatingsOutOfTheRotation() {
        // Set before the activity is built so the first feature list is already filtered.
        repo().setHideContent(true);
        MainActivity home = home();
        List<String> titles = new ArrayList<>();
        // Four titles 10 s apart: with the hidden rating left out the rotation holds three
        // features, so the fourth step wraps back to the first.
        for (int step = 0; step < 4; step++) {
            titles.add(text(home, R.id.title));
            advance(Duration.ofSeconds(10));
        }
        // Feature 102 (Iron Harbor) is rated "R".
        assertEquals(Arrays.asList("Lanterns of Ramadan", "Paper Boats", "Midnight Chase", "Lanterns of Ramadan"), titles);
    }

    @Test
    public void featuresThatCannotLoadAreToldAndHidePlay() {
        // Stopped before the activity is built, so the features request fails from the start;
        // home() is not used because it waits for loaded details.
        server.stop();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected toast text comes from the app's string resources, so the test follows any
        // change of wording there.
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.message_movie_failure)));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.button_play).getVisibility());
    }

    @Test
    public void favouriteButtonStoresTheFeaturedMovieAndASecondPressRemovesIt() {
        MainActivity home = home();
        View favourite = home.findViewById(R.id.button_favorite);
        // The first press stores the featured movie and swaps in the filled icon; the second
        // removes it and swaps back, so the button toggles on the stored state.
        favourite.performClick();
        assertEquals("Lanterns of Ramadan", repo().getAllFavoriteMovies().get(0).getTitle());
        assertEquals(R.drawable.ic_fav_filled, shadowOf(((ImageView) favourite).getDrawable()).getCreatedFromResId());
        favourite.performClick();
        assertTrue(repo().getAllFavoriteMovies().isEmpty());
        assertEquals(R.drawable.ic_fav, shadowOf(((ImageView) favourite).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seriesTabShowsTheFirstSeries() {
        MainActivity home = home();
        // Focus, not a click, switches the tab; the wait covers the series list request and the
        // tab fragment replacing MainSnaFragment.
        home.findViewById(R.id.series).requestFocus();
        waitUntil(() -> container(home) instanceof SeriesDetailFragment && "Harbor Lights".equals(text(home, R.id.title)));
        assertTrue(requested("GET /api/series/all?code=TESTCODE"));
        assertEquals("8.0", text(home, R.id.rating));
        assertEquals("PG-13", text(home, R.id.content_rating));
        // A single category is shown with a trailing separator, while tags are joined with " | "
        // between them only.
        assertEquals("Drama | ", text(home, R.id.category));
        assertEquals("Family | Classic", text(home, R.id.tags));
        assertEquals("Life in a fishing town, one storm at a time.", text(home, R.id.description));
    }

    @Test
    public void seriesTabSaysSoWhenTheSeriesListFails() {
        MainActivity home = home();
        // Stopped after home() has loaded, so only the series request fails and the dashboard
        // fragment stays in place.
        server.stop();
        home.findViewById(R.id.series).requestFocus();
        waitUntil(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(container(home) instanceof MainSnaFragment);
    }

    @Test
    public void recreatedOnTheSeriesOrSettingsTabTheDashboardComesBackHome() {
        // Set here instead of through home(), since each pass builds its own controller.
        repo().setActiveCode("TESTCODE");
        for (int tab : new int[]{R.id.series, R.id.settings}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().findViewById(tab).requestFocus();
            // Focus and click are both sent, and the wait needs a fragment other than
            // MainSnaFragment before recreating, so the check covers recreate putting the
            // dashboard back.
            controller.get().findViewById(tab).performClick();
            waitUntil(() -> container(controller.get()) != null && !(container(controller.get()) instanceof MainSnaFragment));
            controller.recreate();
            waitUntil(() -> container(controller.get()) instanceof MainSnaFragment);
        }
    }

    @Test
    public void favouritesTabListsMoviesThenSeriesAndOpensTheirDetails() {
        // Stored before MainActivity is built so the Favourites tab reads all four from Room.
        favourites();
        MainActivity home = home();
        home.findViewById(R.id.favorite).requestFocus();
        waitUntil(() -> home.findViewById(R.id.fav_recycler) != null
                && ((RecyclerView) home.findViewById(R.id.fav_recycler)).getChildCount() == 4);
        RecyclerView cards = home.findViewById(R.id.fav_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.video_title)).getText().toString());
        }
        // Movies come before series, and within each pair the later-marked item comes first: 103
        // before 101, then 203 before 202, by the lastEvent times favourites() sets.
        assertEquals(Arrays.asList("The Quiet Field", "Midnight Chase", "بيت الجدة", "Office Hours"), titles);

        // Card 1 is Midnight Chase, id 101; card 3 is series 202, so each type opens its own
        // detail screen.
        cards.getChildAt(1).performClick();
        Intent movie = started(home);
        assertEquals(MovieDetailActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("101", movie.getStringExtra("movie_id"));
        cards.getChildAt(3).performClick();
        Intent series = started(home);
        assertEquals(SeriesDetailActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("202", series.getStringExtra("series_id"));
    }

    @Test
    public void backAsksBeforeLeavingNoStaysYesFinishes() {
        MainActivity home = home();
        back(home);
        // No closes the dialog, seen as the fragment_resume tag disappearing, and leaves the
        // activity running.
        exitDialog(home).getDialog().findViewById(R.id.choice_no).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("fragment_resume") == null);
        assertFalse(home.isFinishing());

        back(home);
        // Yes finishes the activity straight after the click, without any wait.
        exitDialog(home).getDialog().findViewById(R.id.choice_yes).performClick();
        assertTrue(home.isFinishing());
    }

    /**
     * MainActivity as the app reaches it after Splash (which sets SplashActivity.repo), with the
     * featured movie's details loaded: the Movies tab takes the first focus, even in touch mode.
     */
    private MainActivity home() {
        repo().setActiveCode("TESTCODE");
        SplashActivity.repo = repo();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends only once the content rating text is non-empty, so callers can read title
        // and ratings at once.
        waitUntil(() -> container(home) instanceof MainSnaFragment && container(home).getView() != null
                && !text(home, R.id.content_rating).isEmpty());
        return home;
    }

    /** Two favourite movies and two favourite series in Room, each pair in the order they were marked. */
    private void favourites() {
        // A counter from 0, pre-incremented, gives each item a lastEvent 1 ms later than the one
        // before, from 1 to 4, which fixes the order the favourites list shows.
        long time = 0;
        for (String id : new String[]{"101", "103"}) {
            // Each item is fetched from the server, inserted and then favourited.
            Movie movie = repo().getMovieFromApi(id, "TESTCODE", "", null).blockingGet();
            movie.setLastEvent(new Date(++time));
            repo().insertMovie(movie);
            repo().favoriteMovie(movie);
        }
        for (String id : new String[]{"202", "203"}) {
            Series series = repo().getSeries(id, "TESTCODE", "", null).blockingGet();
            series.setLastEvent(new Date(++time));
            repo().insertSeries(series);
            repo().favoriteSeries(series);
        }
    }

    private static Fragment container(MainActivity home) {
        // The current tab's fragment; null before the first tab is committed, which the waits
        // allow for.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(MainActivity home, int id) {
        // Throws if the fragment or its view is not there yet, so call it only after such a wait
        // or behind a short-circuit check.
        return ((TextView) container(home).getView().findViewById(id)).getText().toString();
    }

    private Intent started(MainActivity home) {
        // The one-element array lets the lambda hand the intent out; each call consumes one
        // started intent, so calls must match the starts in order.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void back(MainActivity home) {
        // A down and an up event are both sent, as a real key press would.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private DialogFragment exitDialog(MainActivity home) {
        // Waits for the exit dialog fragment, tagged fragment_resume, before returning it.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("fragment_resume") != null);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_resume");
    }
}
