/*
 * LogSink implementation that obtains the FirebaseAnalytics instance for the given context when
 * constructed. Its three overrides have empty bodies, so nothing is recorded through them.
 */
package ru.bellevio.android.iptv.common.logging;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseLogger implements LogSink {
    private FirebaseAnalytics firebaseAnalytics;

    public FirebaseLogger(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logMessage(String tag, String message) {
    }

    @Override
    public void logError(String tag, String message, Throwable throwable) {
    }

    @Override
    public void logEvent(String name, Bundle params) {
    }

    private static class LogException extends RuntimeException {
        public LogException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
