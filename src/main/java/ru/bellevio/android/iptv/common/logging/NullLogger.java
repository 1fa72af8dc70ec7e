/*
 * LogSink that discards every call; its shared instance is AppLogger's sink until setDelegate is
 * called.
 */
package ru.bellevio.android.iptv.common.logging;

import android.os.Bundle;

public class NullLogger implements LogSink {
    public static LogSink INSTANCE = new NullLogger();

    /**
     * The private constructor makes INSTANCE the only instance created here.
     */
    private NullLogger() {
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
}
