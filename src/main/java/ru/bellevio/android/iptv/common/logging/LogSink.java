/*
 * The three output operations AppLogger forwards to; each implementation decides where they go.
 */
package ru.bellevio.android.iptv.common.logging;

import android.os.Bundle;

public interface LogSink {
    void logMessage(String tag, String message);
    void logError(String tag, String message, Throwable throwable);
    void logEvent(String name, Bundle params);
}
