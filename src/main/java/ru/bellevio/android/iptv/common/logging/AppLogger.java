/*
 * Process-wide facade that forwards messages, errors and analytics events to a replaceable
 * LogSink.
 */
package ru.bellevio.android.iptv.common.logging;

import android.os.Bundle;

public class AppLogger {
    private static AppLogger instance;
    /**
     * Until setDelegate is called, calls go to NullLogger and are dropped.
     */
    private LogSink delegate = NullLogger.INSTANCE;

    public static AppLogger getInstance() {
        if (instance == null)
            instance = new AppLogger();
        return instance;
    }

    public void setDelegate(LogSink value) {
        delegate = value;
    }

    public void logMessage(String tag, String message) {
        delegate.logMessage(tag, message);
    }

    public void logError(String tag, String message, Throwable throwable) {
        delegate.logError(tag, message, throwable);
    }

    public void logEvent(String eventName) {
        // Events without parameters are sent with an empty Bundle.
        delegate.logEvent(eventName, new Bundle());
    }

    public void logEventWithBundle(String eventName, Bundle params) {
        delegate.logEvent(eventName, params);
    }
}
