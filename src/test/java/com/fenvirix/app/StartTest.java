/*
 * Tests the start path: where the licence check in SplashActivity sends the user, the login form,
 * the retry on the no-network screen, and the playback HTTP stack. The check runs off the main
 * thread, so nextStarted waits on the application's shadow until an activity start appears, and
 * removes it as it returns it. The screens it names are then built from that same intent, so they
 * receive whatever the previous screen put into it.
 */
package com.fenvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends BaseAppTest {

    private Intent nextStarted() {
        // A one-element array lets the lambda both take the intent and test it. The intent is
        // consumed, so each call returns the next start.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void refusedLicenceEndsOnLoginFailWithFirebaseStarted() {
        // The phone number is stored first so the failure screen can be checked for it.
        repo().setPhoneNumber("0599000000");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(loginFailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(requested("/api/check?code="));
        // The query carries the device UUID from the repository as well as the code.
        assertTrue(requested("&uuid=" + repo().getUUID()));
        // Reaching these instances without an exception shows that startup initialised Firebase
        // and Crashlytics.
        assertNotNull(FirebaseApp.getInstance());
        assertNotNull(FirebaseCrashlytics.getInstance());

        // Building from Splash's own intent gives the failure screen the same extras it would get
        // in the app.
        Activity fail = Robolectric.buildActivity(loginFailActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, fail.findViewById(R.id.tv_error_message).getVisibility());
        assertEquals(View.VISIBLE, fail.findViewById(R.id.login_button).getVisibility());
        assertEquals(fail.getString(R.string.phone, "0599000000"),
                ((TextView) fail.findViewById(R.id.loginPhoneNumberTextview)).getText().toString());
    }

    @Test
    public void loginButtonOpensLogin() {
        Activity fail = Robolectric.buildActivity(loginFailActivity.class).setup().get();
        fail.findViewById(R.id.login_button).performClick();
        Intent next = shadowOf(fail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginSendsTheTypedCodeAndStaysOnRefusal() {
        // A fixed UUID makes the whole query string predictable enough to match.
        repo().setUUID("device-uuid");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty code stops at a toast, before any network call.
        login.findViewById(R.id.submit_button).performClick();
        assertEquals("Code is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(requested("/api/check"));

        ((EditText) login.findViewById(R.id.code_edit_text)).setText("ABC123");
        login.findViewById(R.id.submit_button).performClick();
        // A progress dialog shows while the check runs and is hidden when the refusal arrives.
        // After that nothing is started, Login stays open and no code is stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(requested("/api/check?code=ABC123&uuid=device-uuid&tv_version="));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(repo().getActiveCode());
    }

    @Test
    public void unreachableServerShowsNoInternetAndRetryStartsSplash() {
        // With the server stopped, the check cannot connect, and Splash goes to NoInternetActivity
        // instead of the failure screen.
        server.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(NoInternetActivity.class.getName(), next.getComponent().getClassName());

        Activity noInternet = Robolectric.buildActivity(NoInternetActivity.class, next).setup().get();
        noInternet.findViewById(R.id.no_internet_retry).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(noInternet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackFallsBackToTheDefaultHttpStackWithoutCronet() {
        // With no Cronet, as the test name says, the HTTP factory is ExoPlayer's
        // DefaultHttpDataSource.Factory, and a default CookieManager is installed for its cookies.
        assertNotNull(app.getDataSourceFactory());
        assertTrue(app.getHttpDataSourceFactory() instanceof DefaultHttpDataSource.Factory);
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
    }
}
