package ru.bellevio.android.iptv.common.util;

/**
 * Activity launch helpers.
 */
public final class ActivityUtil {

    /**
     * Extra flags for an activity restart; none are needed.
     */
    public static final int defaultFlags = 0;

    private ActivityUtil() {
    }
}
