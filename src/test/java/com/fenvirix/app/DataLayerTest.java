/*
 * Checks AppRepository against the test server and local storage: movie lists and single movies
 * arrive parsed, a favourited movie reads back from the database until clearCache empties it, and
 * a stored token reads back unchanged. Each test blocks on the repository's Rx results with
 * blockingGet, so no looper stepping is needed.
 */
package com.fenvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvirix.app.model.Movie;

import java.util.List;

import org.junit.Test;

public class DataLayerTest extends BaseAppTest {

    @Test
    public void moviesComeBackParsedFromTheServer() {
        List<Movie> movies = repo().getMovieList("code", "2026-12-17", "token").blockingGet();
        assertTrue(movies.size() > 3);
        Movie movie = repo().getMovieFromApi("102", "code", "2026-12-17", "token").blockingGet();
        assertEquals(102, movie.getId());
        assertEquals("Iron Harbor", movie.getTitle());
        assertEquals("R", movie.getContentRating());
        assertTrue(movie.getDuration() > 0);
        assertTrue(movie.getUrl().endsWith(".wav"));
        assertEquals("Action", movie.getCategoryList().getCategory());
        assertTrue(movie.getTags().size() > 0);
        // The request path shows how the id, code, time and token arguments are placed in the
        // query.
        assertTrue(requested("/api/movie/id/102?code=code&time_not_in_use=2026-12-17&token=token"));
    }

    @Test
    public void favouriteMovieRoundTripAndClearCache() {
        Movie movie = repo().getMovieFromApi("101", "code", "2026-12-17", "token").blockingGet();
        // The movie is inserted before it is favourited, the same order HomeTest's favourites()
        // uses.
        repo().insertMovie(movie);
        repo().favoriteMovie(movie);
        List<Movie> favourites = repo().getAllFavoriteMovies();
        assertEquals(1, favourites.size());
        assertEquals("Midnight Chase", favourites.get(0).getTitle());

        // clearCache drops both the favourite and the stored movie row, checked by id 101.
        repo().clearCache();
        assertTrue(repo().getAllFavoriteMovies().isEmpty());
        assertEquals(null, repo().getMovieFromDatabase(101));
    }

    @Test
    public void tokenReadBackIsTheOneStored() {
        repo().setUUID("device-uuid");
        repo().setToken("generated-token");
        assertEquals("generated-token", repo().getToken());
    }
}
