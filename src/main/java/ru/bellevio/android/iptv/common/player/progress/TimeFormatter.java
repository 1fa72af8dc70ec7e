/*
 * Formats millisecond durations as clock text, reusing one StringBuilder and Formatter per
 * instance. Because that buffer is shared between calls, an instance must stay on one thread,
 * which the controller's ThreadLocal provides.
 */
package ru.bellevio.android.iptv.common.player.progress;

import java.util.Formatter;
import java.util.Locale;

public class TimeFormatter {

    private final StringBuilder buffer;
    private final Formatter formatter;

    public TimeFormatter() {
        this.buffer = new StringBuilder();
        // Number formatting uses the default locale read at construction.
        this.formatter = new Formatter(buffer, Locale.getDefault());
    }

    public String formatRemaining(long duration, long totalDuration) {
        // Returns "00:00" when totalDuration is zero or not yet reached; otherwise formats the
        // excess, e.g. 1075000 against 1000000 gives "01:15".
        if (totalDuration == 0 || duration < totalDuration) {
            buffer.setLength(0);
            duration = 0;
            long seconds = 0;
            return formatter.format("%02d:%02d", duration, seconds).toString();
        } else {
            return format(duration - totalDuration);
        }
    }

    /**
     * Formats time as
     *
     * <pre>
     * [-][H:]MM:SS
     * </pre>
     *
     * @param timeMs time in milliseconds
     */
    public String format(long timeMs) {
        return formatTime(timeMs, false);
    }

    public String formatTime(long timeMs, boolean showPlus) {
        boolean negative = false;
        if (timeMs < 0) {
            timeMs = -timeMs;
            negative = true;
        }

        // The sub-second remainder is dropped; e.g. 3725900 ms gives 3725 seconds, split into 1 h,
        // 2 min and 5 s and shown as "1:02:05".
        int totalSeconds = (int) (timeMs / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter appends to the buffer, so it is cleared before each format.
        buffer.setLength(0);
        final Formatter formatter = this.formatter;
        String result = hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();

        // The sign is added after formatting the absolute value; zero with showPlus gives
        // "+00:00".
        if (negative) {
            result = "-" + result;
        } else {
            if (showPlus)
                result = "+" + result;
        }

        return result;
    }
}
