/*
 * Tests the settings screens, the update dialog and the freeze poll by driving them the way a user
 * would. Most tests activate the code "TESTCODE", build MainActivity and focus-click its settings
 * tab. Every click or dialog answer is followed by idling the main looper, so the handlers and
 * anything they post run before the checks. The tests read results back from the repository, from
 * the latest dialog's message or toast, and from the server's request log. Dialog fragments are
 * answered by their tag, and the id-less side buttons of SettingsActivity are found by their text.
 */
package com.fenvirix.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvirix.app.model.Movie;
import com.fenvirix.app.settings.SettingsActivity;
import com.fenvirix.app.util.UpdateDialog;
import com.fenvirix.app.util.UpdateDialogListener;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Settings (the home screen's tab and SettingsActivity), the app update dialog and the freeze poll. */
public class SettingsTest extends BaseAppTest {

    @Test
    public void settingsTabShowsAccountAndSavesEveryLanguageThenRestartsSplash() {
        // These values are stored before the activity is built, so the account pane reads them
        // when it is created.
        repo().setDaysLeft(30);
        repo().setPhoneNumber("0501234567");
        MainActivity main = settingsTab();
        assertEquals("30", text(main, R.id.textView2));
        assertEquals("Phone: 0501234567", text(main, R.id.phoneNumberTextview));
        // This text comes from the build's version name and must change whenever that version
        // changes.
        assertEquals("Version 2.22.0", text(main, R.id.text_version_name));

        // Each index follows the spinner order: 0 saves "en", 1 saves "ar" and 2 saves "he". The
        // same MainActivity keeps being used after each restart intent, because Robolectric only
        // records the start.
        String[] codes = {"en", "ar", "he"};
        for (int position = 0; position < codes.length; position++) {
            ((Spinner) main.findViewById(R.id.sp_language)).setSelection(position);
            // Idling lets whatever the selection change posted run before Save reads the spinner.
            idle();
            click(main, R.id.button_save_language);
            assertEquals(codes[position], repo().getLanguage());
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // start caused by its own save.
            Intent splash = shadowOf(main).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
            assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
    }

    @Test
    public void parentalSaveAsksThePinAndKeepsTheStoredChoice() {
        // Storing true first makes the checkbox start checked. This shows the pane loads the
        // stored choice.
        repo().setHideContent(true);
        MainActivity main = settingsTab();
        click(main, R.id.parental_lock_tab);
        assertTrue(((CheckBox) main.findViewById(R.id.cb_parental)).isChecked());

        // Even an unchanged choice asks for the PIN, and "1234" is the PIN accepted here.
        click(main, R.id.button_save_parental);
        answerPin(main, "1234", R.id.password_ok);
        assertEquals("Settings Saved", latestMessage());
        assertTrue(repo().getHideContent());

        // After the wrong PIN, the stored value stays true while the box stays unchecked. The next
        // save with the right PIN then stores false.
        click(main, R.id.cb_parental);
        click(main, R.id.button_save_parental);
        answerPin(main, "0000", R.id.password_ok);
        assertEquals("The PIN you entered is incorrect", latestMessage());
        assertTrue(repo().getHideContent());

        click(main, R.id.button_save_parental);
        answerPin(main, "1234", R.id.password_ok);
        assertFalse(repo().getHideContent());
    }

    @Test
    public void autoIntroSavesWithoutPinAndKeepsTheStoredChoice() {
        // Unlike the parental choice, this save shows "Settings Saved" straight away, with no PIN
        // dialog.
        repo().setAutoIntro(true);
        MainActivity main = settingsTab();
        click(main, R.id.auto_intro_tab);
        click(main, R.id.button_save_auto);
        assertEquals("Settings Saved", latestMessage());
        assertTrue(repo().getAutoIntro());

        click(main, R.id.cb_auto);
        click(main, R.id.button_save_auto);
        assertFalse(repo().getAutoIntro());
    }

    @Test
    public void pinChangeChecksCurrentAndConfirmThenPostsAndStores() {
        MainActivity main = settingsTab();
        click(main, R.id.parental_lock_tab);
        click(main, R.id.tv_change_pen);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pin_view).getVisibility());

        // A wrong current PIN and a mismatched confirmation are both refused on the device, so no
        // /password request is sent for either.
        typePins(main, "1111", "4321", "4321");
        assertEquals("Entered PIN is incorrect", latestMessage());
        typePins(main, "1234", "4321", "4322");
        assertEquals("New PIN and Confirm PIN don't match", latestMessage());
        assertFalse(requested("/password"));

        // The Save button must be able to take focus, as it would for a D-pad user, before the
        // valid attempt.
        assertTrue(main.findViewById(R.id.button_save_pin).requestFocus());
        typePins(main, "1234", "4321", "4321");
        // The new PIN is stored only after the POST has been answered, off the main thread, so the
        // test waits for it instead of asserting at once.
        waitUntil(() -> "4321".equals(repo().getPassword()));
        assertTrue(requested("POST /password"));
        assertEquals("Saved successfully", latestMessage());
        assertEquals(View.GONE, main.findViewById(R.id.pin_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.parental_view).getVisibility());
    }

    @Test
    public void clearCacheYesEmptiesRoomAndNoKeepsIt() {
        // The movie is fetched through the repository, marked as 60000 ms watched, stored and made
        // a favourite, so Room holds a row for the clear to remove.
        Movie movie = repo().getMovieFromApi("101", "code", "2026-12-17", "token").blockingGet();
        movie.setDurationViewed(60000);
        repo().insertMovie(movie);
        repo().favoriteMovie(movie);
        MainActivity main = settingsTab();
        click(main, R.id.clear_cache_tab);

        click(main, R.id.button_clear_cache);
        // "No" must leave the favourite in place. "Yes" must remove both the favourite and movie
        // 101 and take the dialog fragment away.
        answer(main, "fragment_resume", R.id.choice_no);
        assertEquals(1, repo().getAllFavoriteMovies().size());

        click(main, R.id.button_clear_cache);
        answer(main, "fragment_resume", R.id.choice_yes);
        assertTrue(repo().getAllFavoriteMovies().isEmpty());
        assertNull(repo().getMovieFromDatabase(101));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("cache cleared successfully"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_resume"));
    }

    @Test
    public void logoutYesRemovesTheCodeAndOpensLogin() {
        // "No" keeps the code and starts nothing. "Yes" removes the code and opens Login with
        // FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays behind it.
        MainActivity main = settingsTab();
        click(main, R.id.btn_logout);
        answer(main, "fragment_resume", R.id.choice_no);
        assertEquals("TESTCODE", repo().getActiveCode());
        assertNull(shadowOf(main).getNextStartedActivity());

        click(main, R.id.btn_logout);
        answer(main, "fragment_resume", R.id.choice_yes);
        assertNull(repo().getActiveCode());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void settingsActivityPanesSaveParentalPinAndLanguage() {
        repo().setActiveCode("TESTCODE");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Every pane reuses the ids checkbox and button_save, so the pane opened by clickText
        // decides what a click on those ids changes.
        clickText(settings, R.string.parental_lock);
        click(settings, R.id.checkbox);
        click(settings, R.id.button_save);
        answerPin(settings, "1234", R.id.password_ok);
        assertEquals("Settings Saved", latestMessage());
        assertTrue(repo().getHideContent());

        clickText(settings, R.string.change_pin);
        ((EditText) settings.findViewById(R.id.field_current_pin)).setText("1234");
        ((EditText) settings.findViewById(R.id.field_new_pin)).setText("9876");
        ((EditText) settings.findViewById(R.id.field_confirm_pin)).setText("9876");
        click(settings, R.id.button_save);
        waitUntil(() -> "9876".equals(repo().getPassword()));
        assertTrue(requested("POST /password"));
        // The PIN fields leave the view hierarchy once the change is saved.
        assertNull(settings.findViewById(R.id.field_current_pin));

        clickText(settings, R.string.language);
        click(settings, R.id.checkbox_arabic);
        click(settings, R.id.button_save);
        assertEquals("ar", repo().getLanguage());
        // A language save finishes this activity and starts SettingsActivity again, instead of
        // going back to Splash.
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateDialogDownloadsTheApkOrContinues() {
        // The listener does what Splash does: Update calls openWebPage, and Cancel only records
        // that startup went on.
        String url = "http://127.0.0.1:8088/apk/FenviRix.apk";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        boolean[] continued = {false};
        UpdateDialogListener asSplash = new UpdateDialogListener() {
            @Override
            public void onUpdateClick() {
                splash.openWebPage(url);
            }

            @Override
            public void onCancelClick() {
                continued[0] = true;
            }
        };

        UpdateDialog mandatory = new UpdateDialog();
        mandatory.setManditoryUpdate(true);
        mandatory.setListener(asSplash);
        mandatory.show(splash.getSupportFragmentManager(), "Update Dialog");
        idle();
        // A mandatory dialog hides "No" and cannot be cancelled. "Yes" must queue exactly one
        // DownloadManager request for the URL, with a destination file ending in "/FenviRix.apk".
        assertEquals(View.GONE, mandatory.requireView().findViewById(R.id.choice_no).getVisibility());
        assertFalse(mandatory.isCancelable());
        mandatory.requireView().findViewById(R.id.choice_yes).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/FenviRix.apk"));
        mandatory.dismiss();

        UpdateDialog optional = new UpdateDialog();
        optional.setListener(asSplash);
        optional.show(splash.getSupportFragmentManager(), "Update Dialog");
        idle();
        optional.requireView().findViewById(R.id.choice_no).performClick();
        assertTrue(continued[0]);
    }

    @Test
    public void freezePollBlocksTheResumedScreenAndOkClosesTheApp() {
        // ShowTvApp.onCreate started the poll, at this time; the code is activated after that.
        long start = SystemClock.uptimeMillis();
        repo().setActiveCode("TESTCODE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SystemClock follows Robolectric's looper clock, so the uptime difference measures how
        // far settle moved the clock. The poll must wait at least 60 s and make exactly one check1
        // call for this code.
        settle(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
        assertTrue(SystemClock.uptimeMillis() - start >= 60000);
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("GET /api/check1?code=TESTCODE&")).count());
        Dialog freeze = ShadowDialog.getLatestDialog();
        assertTrue(freeze.isShowing());
        assertEquals(main.getString(R.string.zero_days_msg), ((TextView) freeze.findViewById(R.id.customMessage)).getText());
        // A Back key must not close the freeze dialog. Only OK does, and it finishes the activity.
        freeze.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(freeze.isShowing());
        freeze.findViewById(R.id.okButton).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * Focus is requested before the click, as a D-pad user would move it, and the handler runs
     * with the tab focused.
     */
    private MainActivity settingsTab() {
        repo().setActiveCode("TESTCODE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A D-pad user moves the focus to the tab, then presses it.
        main.findViewById(R.id.settings).requestFocus();
        click(main, R.id.settings);
        return main;
    }

    private void typePins(MainActivity main, String current, String next, String confirm) {
        ((EditText) main.findViewById(R.id.et_current_pin)).setText(current);
        ((EditText) main.findViewById(R.id.et_new_pin)).setText(next);
        ((EditText) main.findViewById(R.id.et_confirm_pin)).setText(confirm);
        click(main, R.id.button_save_pin);
    }

    /**
     * Fails if no dialog fragment with the tag is showing. Idling afterwards runs the dismissal
     * and whatever the chosen answer triggers.
     */
    private void answer(FragmentActivity activity, String tag, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        dialog.requireView().findViewById(button).performClick();
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The side buttons of SettingsActivity have no ids; their layout onClick handlers run on a click. */
    private static void clickText(Activity activity, int text) {
        // Only the first match is clicked. If no view shows the text, get(0) throws
        // IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads an AlertDialog's message view. It fails if the latest dialog has already been
     * dismissed, so a stale message is never returned.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        // Runs every task due now without moving the looper clock. Timed tasks need settle or
        // advance.
        shadowOf(getMainLooper()).idle();
    }
}
