package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.work.WorkManager;

import java.util.concurrent.Executors;

import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.loader.TvgImportManager;
import ru.bellevio.android.iptv.common.parent.ParentalControlPrefs;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.libvlc.ChromecastConnector;
import ru.bellevio.android.iptv.common.util.AndroidLogger;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.ConfigurationUtil;
import ru.bellevio.android.iptv.common.util.FilePicker;
import ru.bellevio.android.iptv.common.util.InetReceiver;

public abstract class IptvApplication extends Application {

    private static final String TAG = IptvApplication.class.getSimpleName();

    // Read by the player's intent code into locals that are never used.
    public static final int launchFlags = 0;
    public static final int unusedFlag = 0;

    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Gets instance from activity and casts it to IptvApplication.
     */
    public static IptvApplication fromActivity(@NonNull final Activity activity) {
        return (IptvApplication) activity.getApplication();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrap the context before super.attachBaseContext, so resources resolved through this
        // application use the configuration that ConfigurationUtil applies.
        base = ConfigurationUtil.wrapContext(base, base.getResources().getConfiguration());
        super.attachBaseContext(base);

        // The logger is installed before MultiDex and the receiver registration below, whose
        // failure is logged.
        AndroidLogger.install();

        // MultiDex.install has to run here, in attachBaseContext, before any class from a
        // secondary dex file is loaded.
        MultiDex.install(this);

        // Register receiver.
        try {
            // A failure here is logged and swallowed, so application startup goes on without
            // connectivity broadcasts.
            registerReceiver(new InetReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "Error registering receiver ", e);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the side effects of wrapContext matter here; the context it returns is not used.
        ConfigurationUtil.wrapContext(this, newConfig);
    }

    public abstract int getChannelsLayoutId();

    public abstract Class getMainActivityClass();

    public abstract Class getPlayerActivityClass();

    public abstract int getThemeResId();

    public abstract int getStyleResId();

    public abstract Class getChannelsActivityClass();

    public abstract Class getSettingsActivityClass();

    public abstract Class getLicensesActivityClass();

    /**
     * Where IptvSetupDialog sends the user: playlists and sources are added from the settings.
     */
    public Class getSetupActivityClass() {
        return getSettingsActivityClass();
    }

    public int getAccessControlPreferencesResource() {
        return R.xml.access_control_preferences;
    }

    public int getParentalControlPreferencesResource() {
        return R.xml.parental_control_preferences;
    }

    /**
     * Late setup for screens that can be reached before onCreate's work is visible to them; safe
     * to call again.
     */
    public void initialize() {
        if (FilePicker.instance == null) {
            FilePicker.init(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // WorkManager.initialize may be called only once per process. The single-thread executor
        // runs work requests one at a time.
        WorkManager.initialize(this, new androidx.work.Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .build());

        FilePicker.init(this);
        PlaybackServiceHolder.bind(this);
        ChromecastConnector.init(this);
        // Called only to create the singleton at startup; the instance is not kept here.
        TvgImportManager.getInstance(this);
        registerActivityLifecycleCallbacks(new LockOnExit());
    }

    /**
     * Turns the parental lock back on when the user leaves the app (none of its activities is
     * started any more) and "Ask for the PIN again after leaving the app" is on.
     */
    private static class LockOnExit implements ActivityLifecycleCallbacks {

        private int started;

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            started++;
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // A configuration change stops the activity only to start it again.
            if (--started == 0 && !activity.isChangingConfigurations()
                    && AppPreferences.getInstance(activity).isLockOnExit()) {
                new ParentalControlPrefs(activity).enable();
            }
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
