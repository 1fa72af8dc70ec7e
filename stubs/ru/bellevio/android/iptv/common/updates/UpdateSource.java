package ru.bellevio.android.iptv.common.updates;

import android.content.Context;

/**
 * Stand-in for the maker's update server, which is not available: it always answers "no update".
 */
public final class UpdateSource {

    private UpdateSource() {
    }

    /**
     * URL of an APK newer than versionCode, or null when there is no update.
     */
    public static String findUpdate(Context context, long versionCode) {
        return null;
    }
}
