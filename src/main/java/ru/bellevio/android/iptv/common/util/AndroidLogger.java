package ru.bellevio.android.iptv.common.util;

import android.util.Log;

import iptv.core.lib.textutils.LogDelegate;

/**
 * Routes LogDelegate output to logcat; install() makes it the delegate, and both messages and
 * errors go out at warning level.
 */
public class AndroidLogger extends LogDelegate {

    private AndroidLogger() {
    }

    public static void install() {
        setDelegate(new AndroidLogger());
    }

    @Override
    public void logMessage(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void logError(String logTag, String s, Throwable ex) {
        Log.w(logTag, s, ex);
    }
}
