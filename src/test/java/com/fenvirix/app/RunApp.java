/*
 * Runs the app under Robolectric as a watched session rather than a checked test. It starts a
 * local HTTP server on port 8088 when the port is free, grants the storage and media permissions,
 * optionally stores an active code, and builds the first intent from system properties. It then
 * loops until the deadline: it idles the main looper and takes the next activity the app started
 * from the application's shadow, builds it, and prints the visible text of the screen it leaves.
 * The intents queue in that shared shadow, and each pass of the loop takes at most one.
 */
package com.fenvirix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvirix.app.data.storage.PreferenceHandler;
import com.fenvirix.standin.StandInServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the host's part. Starts the app under Robolectric against the stand-in server (started
 * here unless one already runs), launches SplashActivity, or -Dactivity=class with
 * -Dextras="key=text;key=#int;key=a|b" (and -Dcode=active code for screens behind the licence check),
 * lets the main looper run for -Dseconds and prints each screen the app passes through.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        StandInServer server = null;
        // An IOException from start is taken to mean the port is already served, so server stays
        // null and the stop at the end leaves that other server running.
        try {
            server = StandInServer.start(8088);
        } catch (IOException alreadyRunning) {
            System.out.println("using the server already on port 8088");
        }
        ShowTvApp app = (ShowTvApp) RuntimeEnvironment.getApplication();
        // With these granted on the application's shadow, the app's permission checks pass and no
        // request dialog stops the run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // The code is stored under "active_code" and the static repo is set, so a screen launched
        // directly, without SplashActivity running first, finds both as if it had.
        if (System.getProperty("code") != null) {
            new PreferenceHandler(app).putString("active_code", System.getProperty("code"));
            SplashActivity.repo = AppRepository.getInstance(app); // as Splash leaves it
        }
        // A misspelt -Dactivity name throws ClassNotFoundException here, before any screen is
        // built.
        Intent intent = new Intent(app, Class.forName(System.getProperty("activity", SplashActivity.class.getName())));
        // For example, "id=#7;genres=a|b;title=Hi" puts the int 7, the list [a, b] and the string
        // "Hi". The default "" splits to one entry with no '=', which is skipped. Splitting with a
        // limit of 2 keeps later '=' signs in the value: "q=a=b" gives the value "a=b".
        for (String extra : System.getProperty("extras", "").split(";")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) {
                continue;
            }
            if (pair[1].startsWith("#")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1].substring(1)));
            } else if (pair[1].contains("|")) {
                intent.putStringArrayListExtra(pair[0], new ArrayList<>(Arrays.asList(pair[1].split("\\|"))));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        Activity activity = null;
        // The deadline is in wall-clock milliseconds and defaults to 20 seconds.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        while (System.currentTimeMillis() < end) {
            // intent is non-null on the first pass and after the app has started another activity.
            // The screen being left is printed first, and its activity is not destroyed.
            if (intent != null) {
                print(activity);
                // An intent with no component falls back to a plain Activity. setup() runs create,
                // start and resume.
                activity = Robolectric.buildActivity(intent.getComponent() == null ? Activity.class
                        : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            }
            // Each pass moves the looper clock 100 ms but sleeps only 20 ms, so app timers can run
            // up to five times faster than the wall clock. The sleep lets background network
            // threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            intent = shadowOf(app).getNextStartedActivity();
        }
        // The last screen reached is printed once more at the end.
        print(activity);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Prints one line per screen, such as "== MainActivity: Movies | Settings". A showing dialog's
     * texts follow the activity's texts.
     */
    private static void print(Activity activity) {
        if (activity == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // This is the latest dialog from anywhere in the run, so it is used only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    /**
     * Walks depth first. A view that is INVISIBLE or GONE cuts off its whole subtree, and empty
     * texts are left out. Buttons and edit fields are TextViews, so their labels and typed text
     * are included.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
