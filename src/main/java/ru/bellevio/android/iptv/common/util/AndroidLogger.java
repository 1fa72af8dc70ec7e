package ru.bellevio.android.iptv.common.util;

import android.os.Bundle;
import android.util.Log;

import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.logging.LogSink;

/**
 * Routes AppLogger output to logcat; install() makes it the delegate, and both messages and
 * errors go out at warning level.
 */
public class AndroidLogger implements LogSink {

    private AndroidLogger() {
    }

    public static void install() {
        AppLogger.getInstance().setDelegate(new AndroidLogger());
    }

    @Override
    public void logMessage(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void logError(String logTag, String s, Throwable ex) {
        Log.w(logTag, s, ex);
    }

    @Override
    public void logEvent(String name, Bundle params) {
        Log.i("Event", name + " " + params);
    }
}
