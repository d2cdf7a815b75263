/*
 * Polls the server once a minute on the main thread with the stored active code and a device UUID
 * that is read from the repository, or created and saved on first run. When a response reports
 * freeze equal to 1, it shows a non-cancelable dialog over the resumed activity and stops polling.
 * init must run first, because it sets the context, the main-looper handler and the repository
 * that the runnable and the response handler read. isRunnablePosted records whether the runnable
 * is queued, so checkRunnableMethod can requeue it after stopPolling without posting it twice.
 */
package com.fenvirix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

public class GlobalUpdateChecker
{

    /**
     * Null until init runs; the polling runnable and the response handler both read it.
     */
    public static AppRepository repo;
    private static Handler handler;
    private static Runnable pollingRunnable;
    /**
     * 1000 * 60 = 60,000 ms between ticks.
     */
    private static final long INTERVAL_MS = 1000*60; // 1 minute
    /**
     * Set to true on every post made here; only stopPolling sets it back to false.
     */
    private static boolean isRunnablePosted = false;
    private static Context appContext;

    public static void init(Application application)
    {
        appContext = application.getApplicationContext();
        // The handler is bound to the main looper, so each tick and the dialog code run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        repo = AppRepository.getInstance(appContext);
        String uuid ;
        // Reusing the stored UUID keeps the same id across launches; only the first launch
        // generates one and saves it.
        if (repo.getUUID() != null) {
            uuid = repo.getUUID();
        } else {
            uuid = UUID.randomUUID().toString();
            repo.setUUID(uuid);
        }
        // The first tick comes one full interval after init, not at once.
        startPolling(uuid);
    }

    /**
     * Restarts polling after stopPolling and does nothing while the flag says a tick is already
     * queued; it needs startPolling to have built pollingRunnable.
     */
    public static void checkRunnableMethod()
    {
        if (!isRunnablePosted)
        {
            handler.postDelayed(pollingRunnable, INTERVAL_MS);
            isRunnablePosted = true;
        }
    }

    static void startPolling(final String uuid)
    {
        pollingRunnable = new Runnable() {
            @Override
            public void run()
            {
                // The stored code is read on each tick, so a code activated during the run is polled.
                callUpdateApi(uuid, repo.getActiveCode());
                // Re-posts right after starting the request; the request is asynchronous, so ticks
                // stay one minute apart whatever the response time.
                handler.postDelayed(this, INTERVAL_MS);
                isRunnablePosted = true;
            }
        };
        handler.postDelayed(pollingRunnable, INTERVAL_MS);
        isRunnablePosted = true;
    }

    private static void callUpdateApi(String uuid, String activeCode) {
        // With no stored code, for example before login, no request is made, but the tick still
        // re-posts itself.
        if (activeCode == null || activeCode.isBlank()) return;

        // The request runs on the io scheduler and the result is delivered on the main thread,
        // which the dialog code needs.
        repo.checkCode1(uuid, activeCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getFreeze() == 1) {
                        // Simply notify user
                        Activity activity = ShowTvApp.getCurrentActivity();
                        // With no resumed activity nothing is shown and polling continues, so the
                        // next tick asks again.
                        if (activity != null && !activity.isFinishing()) {
                            showDialog(activity);
                            // Stopping here keeps a new dialog from being stacked on every tick.
                            stopPolling();
                        }
                    }
                }, throwable -> Log.e("HHHHHHHHHHH", "API error", throwable));
    }

    private static void showDialog(final Activity activity)
    {
        // custom dialog
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        TextView message = dialogView.findViewById(R.id.customMessage);
        Button okButton = dialogView.findViewById(R.id.okButton);
        String messageText = activity.getString(R.string.zero_days_msg);
        message.setText(messageText);

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        okButton.setOnClickListener(v ->
        {
            dialog.dismiss();
        });
        okButton.setOnClickListener(v ->
        {
            // finishAffinity finishes this activity and those below it in its task that share its
            // affinity.
            activity.finishAffinity(); // close entire app
        });

        // A window feature must be requested before the dialog's content is added, so this has to
        // come before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.show();
        // Gives the button focus so keyboard or D-pad navigation starts on it.
        okButton.requestFocus();  //set focus
    }


    /**
     * Removes any queued tick but keeps pollingRunnable, so checkRunnableMethod can restart it;
     * before init it does nothing.
     */
    public static void stopPolling()
    {
        if (handler != null && pollingRunnable != null)
        {
            handler.removeCallbacks(pollingRunnable);
            isRunnablePosted = false;
        }
    }
}
