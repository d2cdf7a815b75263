package com.fenvirix.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.fenvirix.standin.StandInServer;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app in its host: ShowTvApp under Robolectric, the stand-in API server on the port the app's
 * base URLs name, and the storage permissions a user grants when asked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseAppTest {
    protected StandInServer server;
    protected ShowTvApp app;

    @Before
    public void startHost() throws Exception {
        // Another test run on this machine may hold the port for a moment: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = StandInServer.start(8088);
            } catch (BindException busy) {
                if (tries > 6000) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        app = (ShowTvApp) RuntimeEnvironment.getApplication();
        RxJavaPlugins.setIoSchedulerHandler(LooperClock::new);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** The app keeps process-wide singletons; a new test is a new process. */
    @After
    public void stopHost() throws Exception {
        server.stop();
        RxJavaPlugins.reset();
        setStatic(AppRepository.class, "instance", null);
        setStatic(SplashActivity.class, "repo", null);
        setStatic(GlobalUpdateChecker.class, "isRunnablePosted", false);
        setStatic(ShowTvApp.class, "dataSourceFactory", null);
        setStatic(ShowTvApp.class, "httpDataSourceFactory", null);
        Glide.tearDown();
    }

    protected AppRepository repo() {
        return AppRepository.getInstance(app);
    }

    /** Runs the main looper, without moving its clock, until the app's background work is done. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Moves the main looper's clock, letting background work catch up on the way. */
    protected void advance(Duration duration) {
        for (long ms = duration.toMillis(); ms > 0; ms -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
            sleep(5);
        }
    }

    /** Moves the main looper's clock in 100 ms steps until the condition holds. */
    protected void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            advance(Duration.ofMillis(100));
        }
    }

    /** Types the PIN into the shown PasswordDialog and presses the given button of it. */
    protected void answerPin(FragmentActivity activity, String pin, int button) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_password") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_password")).requireView();
        ((EditText) dialog.findViewById(R.id.password_pin)).setText(pin);
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean requested(String pathAndQueryPart) {
        return server.requests().stream().anyMatch(r -> r.contains(pathAndQueryPart));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * RxJava's io scheduler as usual, but its delayed work (the screens' 2-minute session checks)
     * waits on the main looper's clock, which advance() moves.
     */
    private static final class LooperClock extends Scheduler {
        private final Scheduler io;

        LooperClock(Scheduler io) {
            this.io = io;
        }

        @Override
        public Worker createWorker() {
            Worker worker = io.createWorker();
            Handler handler = new Handler(Looper.getMainLooper());
            return new Worker() {
                @Override
                public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                    if (delay <= 0) {
                        return worker.schedule(run);
                    }
                    Runnable later = () -> worker.schedule(run);
                    handler.postDelayed(later, unit.toMillis(delay));
                    return Disposables.fromAction(() -> handler.removeCallbacks(later));
                }

                @Override
                public long now(TimeUnit unit) {
                    return unit.convert(SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
                }

                @Override
                public void dispose() {
                    worker.dispose();
                }

                @Override
                public boolean isDisposed() {
                    return worker.isDisposed();
                }
            };
        }
    }
}
