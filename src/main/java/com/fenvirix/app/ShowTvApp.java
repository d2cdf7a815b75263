/*
 * Application object that keeps a static reference to itself, stores the device's public IP from a
 * background thread, tracks the resumed activity and starts GlobalUpdateChecker. It also builds
 * and caches the media stack on demand: an HTTP data source factory (Cronet when an engine can be
 * built, otherwise the platform stack with a cookie manager), a database provider, a download
 * cache in the app's files directory, a download manager, and a read-only cache data source that
 * serves downloaded media and falls back to the network. Each getter is synchronized and builds
 * its object once, so they can be called in any order.
 */
package com.fenvirix.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.ext.cronet.CronetDataSource;
import com.google.android.exoplayer2.ext.cronet.CronetUtil;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.fenvirix.app.data.storage.PreferenceHandler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;

public class ShowTvApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
    protected String userAgent;
    /**
     * Set in onCreate; null before the application is created.
     */
    public static ShowTvApp current;

    private static final String TAG = "ShowTvApp";
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    private static final boolean USE_CRONET_FOR_NETWORKING = true;

    private static final String DOWNLOAD_ACTION_FILE = "actions";
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";

    /**
     * Both factories are static, so they are built once per process and shared.
     */
    private static DataSource.Factory dataSourceFactory;

    private static HttpDataSource.Factory httpDataSourceFactory;

    private File downloadDirectory;
    private DatabaseProvider databaseProvider;
    private Cache downloadCache;
    private DownloadManager downloadManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        current = this;
        userAgent = Util.getUserAgent(this, "ShowTv");
        PreferenceHandler storageHandler = new PreferenceHandler(this);
        // The IP lookup runs off the main thread because network calls on the main thread throw
        // NetworkOnMainThreadException; on failure nothing is stored and the stack trace is
        // printed.
        new Thread(() -> {
            try {
                URL myIP = new URL("https://api.ipify.org");
                HttpURLConnection myConnection = (HttpURLConnection) myIP.openConnection();
                myConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // The "\\A" delimiter makes next() return the whole response body as one token,
                // which is saved under the key "ip".
                try (Scanner s = new Scanner(myConnection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    storageHandler.putString("ip", s.next());
                }
                myConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        // Registering makes onActivityResumed and onActivityPaused keep currentActivity up to date
        // for GlobalUpdateChecker.
        registerActivityLifecycleCallbacks(this);

        GlobalUpdateChecker.init(this);

    }

    public static ShowTvApp thisReference()
    {
        return current;
    }

    public synchronized DownloadManager getDownloadManager()
    {
        ensureDownloadManagerInitialized();
        return downloadManager;
    }

    public synchronized HttpDataSource.Factory getHttpDataSourceFactory()
    {
        if (httpDataSourceFactory == null)
        {
            // buildCronetEngine can return null, and then the platform HTTP stack is used instead.
            @Nullable CronetEngine cronetEngine = USE_CRONET_FOR_NETWORKING
                    ? CronetUtil.buildCronetEngine(/* context= */ this)
                    : null;
            if (cronetEngine != null)
            {
                httpDataSourceFactory =
                        new CronetDataSource.Factory(cronetEngine, Executors.newSingleThreadExecutor());
            }
            else
            {
                CookieManager cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                // The cookie manager becomes the process-wide default, accepting cookies only from
                // the server that set them, for every HttpURLConnection in the app.
                CookieHandler.setDefault(cookieManager);
                httpDataSourceFactory = new DefaultHttpDataSource.Factory();
            }
        }
        return httpDataSourceFactory;
    }

    /**
     * Returns a {@link DataSource.Factory}.
     */
    public synchronized DataSource.Factory getDataSourceFactory()
    {
        if (dataSourceFactory == null)
        {
            // DefaultDataSource sends http(s) URIs to the HTTP factory and handles local schemes
            // such as files and assets itself.
            DataSource.Factory upstreamFactory =
                    new DefaultDataSource.Factory(this, getHttpDataSourceFactory());
            dataSourceFactory = buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
        }
        return dataSourceFactory;
    }

    public RenderersFactory buildRenderersFactory()
    {
        // EXTENSION_RENDERER_MODE_ON uses extension renderers when they are present, placing them
        // after the core renderers of the same type.
        return new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    }

    private synchronized Cache getDownloadCache()
    {
        if (downloadCache == null)
        {
            // NoOpCacheEvictor never evicts, so the cache grows until content is removed
            // explicitly.
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache =
                    new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private synchronized void ensureDownloadManagerInitialized()
    {
        if (downloadManager == null)
        {
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            // Legacy action files are imported into the index before the manager is built; entries
            // from the tracker file are marked as completed.
            upgradeActionFile(DOWNLOAD_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ false);
            upgradeActionFile(
                    DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ true);
            downloadManager =
                    new DownloadManager(
                            /* context= */ this,
                            getDatabaseProvider(),
                            getDownloadCache(),
                            getHttpDataSourceFactory(),
                            Executors.newFixedThreadPool(/* nThreads= */ 6));
        }
    }

    private synchronized void upgradeActionFile(
            String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted)
    {
        try
        {
            // deleteOnFailure true removes the action file even when importing it fails; the
            // IOException is then logged and startup continues.
            ActionFileUpgradeUtil.upgradeAndDelete(
                    new File(getDownloadDirectory(), fileName),
                    /* downloadIdProvider= */ null,
                    downloadIndex,
                    /* deleteOnFailure= */ true,
                    addNewDownloadsAsCompleted);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to upgrade action file: " + fileName, e);
        }
    }

    private synchronized DatabaseProvider getDatabaseProvider()
    {
        if (databaseProvider == null)
        {
            databaseProvider = new StandaloneDatabaseProvider(this);
        }
        return databaseProvider;
    }

    private synchronized File getDownloadDirectory()
    {
        if (downloadDirectory == null)
        {
            // getExternalFilesDir returns null when external storage is unavailable, and internal
            // storage is used then.
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null)
            {
                downloadDirectory = getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * A null write sink makes the cache read-only: media already downloaded is read from it and
     * everything else streams from upstream without being stored. FLAG_IGNORE_CACHE_ON_ERROR sends
     * reads to upstream after a cache error.
     */
    private static CacheDataSource.Factory buildReadOnlyCacheDataSource(DataSource.Factory upstreamFactory, Cache cache)
    {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * A weak reference, so a finished activity can still be garbage collected.
     */
    private static WeakReference<Activity> currentActivity;

    public static Activity getCurrentActivity()
    {
        return currentActivity != null ? currentActivity.get() : null;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Clear only if the same activity is being paused
        if (getCurrentActivity() == activity)
        {
            currentActivity = null;
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
