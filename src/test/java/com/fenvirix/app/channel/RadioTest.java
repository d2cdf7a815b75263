/*
 * Tests the radio screen through its station list, remote keys, playback and session check. open
 * activates the code, builds ChannelRadioActivity through a controller kept in a field, and waits
 * until the server has served the first stream. Progress is read from the server's request log:
 * lastStream returns the latest radio media request. Rows are clicked through the list fragment,
 * found by tag. Keys go straight to the activity's key methods, and the current position is read
 * by reflection. The station order that the traces below rely on is sawt, sabah, smooth-jazz,
 * talk.
 */
package com.fenvirix.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.fenvirix.app.BaseAppTest;
import com.fenvirix.app.LoginActivity;
import com.fenvirix.app.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RadioTest extends BaseAppTest {
    private ActivityController<ChannelRadioActivity> controller;

    private ChannelRadioActivity open() {
        repo().setActiveCode("TESTCODE");
        controller = Robolectric.buildActivity(ChannelRadioActivity.class).setup();
        ChannelRadioActivity radio = controller.get();
        settle(() -> lastStream().endsWith("/sawt.wav"));
        return radio;
    }

    /**
     * Scans from the newest request. It returns "" when there is none, so endsWith checks fail
     * instead of throwing.
     */
    private String lastStream() {
        List<String> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith("GET /media/radio/")) {
                return requests.get(i);
            }
        }
        return "";
    }

    private static ChannelRadioListFragment list(ChannelRadioActivity radio) {
        return (ChannelRadioListFragment) radio.getSupportFragmentManager().findFragmentByTag("fragment_channels");
    }

    /** A remote's key that no view on the screen takes, as the activity receives it. */
    private static void press(ChannelRadioActivity radio, int keyCode) {
        // Calling the key methods directly skips view dispatch, so no focused view can take the
        // key first.
        radio.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        radio.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void click(ChannelRadioActivity radio, int position) {
        // Works only for a row the RecyclerView has laid out; for any other row the holder is
        // null.
        list(radio).channelRecycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void fullScreen(ChannelRadioActivity radio) {
        click(radio, 0);
        // Clicking a row hides the list and shows the player full screen.
        assertEquals(View.GONE, radio.findViewById(R.id.cl_channels_holder).getVisibility());
    }

    @Test
    public void stationsLoadAndTheFirstPlaysWithItsTvgLogo() {
        ChannelRadioActivity radio = open();
        assertTrue(requested("GET /api/radio?code=TESTCODE"));
        assertEquals(4, list(radio).getAdapter().getItemCount());
        // The station banner starts hidden.
        assertEquals(View.GONE, radio.findViewById(R.id.rlChannel).getVisibility());
        settle(() -> requested("GET /img/radio/sawt-tvg.png") && player(radio).getPlaybackState() == Player.STATE_READY);
        // When a station has a tvg-logo, that image is loaded instead of its logo link.
        assertFalse(requested("GET /img/radio/sawt.png"));

        // a station without tvg-logo shows its logo link
        click(radio, 2);
        settle(() -> lastStream().endsWith("/smooth-jazz.wav") && requested("GET /img/radio/smooth-jazz.png"));
        // back from the background, the station plays again
        controller.pause().stop().restart().start().resume();
        settle(() -> player(radio).getPlaybackState() >= Player.STATE_READY);
    }

    @Test
    public void fullScreenStepsAndPagesWrapAround() throws Exception {
        ChannelRadioActivity radio = open();
        fullScreen(radio);
        // In full screen, UP moves to the next station and DOWN to the previous one, wrapping
        // around: 0 to 1 (sabah), then DOWN twice goes 1, 0, 3 (talk), and UP from 3 wraps to 0
        // (sawt).
        press(radio, KeyEvent.KEYCODE_DPAD_UP);
        settle(() -> lastStream().endsWith("/sabah.wav"));
        press(radio, KeyEvent.KEYCODE_DPAD_DOWN);
        press(radio, KeyEvent.KEYCODE_DPAD_DOWN);
        settle(() -> lastStream().endsWith("/talk.wav"));
        press(radio, KeyEvent.KEYCODE_DPAD_UP);
        settle(() -> lastStream().endsWith("/sawt.wav"));

        press(radio, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.cl_channels_holder).getVisibility());
        // In list mode, MEDIA_NEXT from position 0 lands on 3 and MEDIA_PREVIOUS goes back to 0.
        press(radio, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(3, position(radio));
        press(radio, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, position(radio));
    }

    @Test
    public void stationNumberChoosesFirstAndLastAndRefusesOnePast() {
        ChannelRadioActivity radio = open();
        fullScreen(radio);
        // Typed numbers count from 1: 4 picks index 3 (talk) and 1 picks index 0. 5 is one past
        // the four stations, so it shows a toast and the stream stays the same.
        press(radio, KeyEvent.KEYCODE_4);
        press(radio, KeyEvent.KEYCODE_ENTER);
        settle(() -> lastStream().endsWith("/talk.wav"));
        press(radio, KeyEvent.KEYCODE_1);
        press(radio, KeyEvent.KEYCODE_ENTER);
        settle(() -> lastStream().endsWith("/sawt.wav"));
        press(radio, KeyEvent.KEYCODE_5);
        press(radio, KeyEvent.KEYCODE_ENTER);
        assertEquals("No channel with this number in this category", ShadowToast.getTextOfLatestToast());
        assertTrue(lastStream().endsWith("/sawt.wav"));
    }

    @Test
    public void aDeadStationIsRestartedOnceAndThenLeftWithItsError() {
        ChannelRadioActivity radio = open();
        list(radio).getChannelList().get(1).setUrl("http://127.0.0.1:8088/gone/dead.wav");
        click(radio, 1);
        // The request count after 20 s is the baseline. No new requests in the next 20 s means
        // retrying has stopped, and the player is left IDLE.
        advance(Duration.ofSeconds(20));
        long requests = server.requests().stream().filter(r -> r.endsWith(" /gone/dead.wav")).count();
        advance(Duration.ofSeconds(20));
        assertEquals(requests, server.requests().stream().filter(r -> r.endsWith(" /gone/dead.wav")).count());
        assertEquals(Player.STATE_IDLE, player(radio).getPlaybackState());
    }

    @Test
    public void refusedSessionCheckRemovesTheCodeAndOpensLogin() {
        ChannelRadioActivity radio = open();
        advance(Duration.ofMinutes(2));
        // peek leaves the intent in the queue, so getNextStartedActivity below still returns it.
        waitUntil(() -> shadowOf(radio).peekNextStartedActivity() != null);
        assertTrue(requested("GET /api/check_token?"));
        // The session check sends the playing station's name, URL-encoded.
        assertTrue(requested("&movie=Radio%20Sawt"));
        assertNull(repo().getActiveCode());
        Intent next = shadowOf(radio).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Player player(ChannelRadioActivity radio) {
        return ((PlayerView) radio.findViewById(R.id.player_view)).getPlayer();
    }

    private static int position(ChannelRadioActivity radio) throws Exception {
        // Reads the private field by name, so renaming it makes this throw NoSuchFieldException.
        java.lang.reflect.Field field = ChannelRadioActivity.class.getDeclaredField("currentChannelPosition");
        field.setAccessible(true);
        return field.getInt(radio);
    }
}
