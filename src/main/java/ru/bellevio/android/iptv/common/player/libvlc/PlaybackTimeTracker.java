/*
 * Derives position and duration from LibVLC time and length reports, with -1 marking an unknown
 * value. onTimeChanged records each reported time and fixes startTime, the offset that getPosition
 * subtracts. It does so when playback begins without a usable length or when the reported time
 * jumps away from the wall clock.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.control.PositionHelper;

public class PlaybackTimeTracker implements PlaybackPosition {

    private long lastTime = -1;
    private long length = -1;
    private long startTime = -1;
    private long lastUpdateMillis = -1;
    /**
     * Updates still to pass before jump detection; 0 after construction, 5 after reset or
     * resetWarmup.
     */
    private int warmup = 0;

    @Override
    public boolean isSeekable() {
        return PositionHelper.isSeekable(this);
    }

    /**
     * With a known duration, lastTime is pinned to length so isAtEnd turns true; otherwise both
     * are cleared. warmup is left as it is.
     */
    void onEndReached() {
        if (getDuration() > 0) {
            lastTime = getDuration();
        } else {
            length = -1;
            lastTime = -1;
        }
        startTime = -1;
        lastUpdateMillis = -1;
    }

    public void reset() {
        length = -1;
        lastTime = -1;
        lastUpdateMillis = -1;
        startTime = -1;
        warmup = 5;
    }

    /**
     * getDuration() > 0 already needs length >= lastTime, so this is true only when lastTime
     * equals length.
     */
    boolean isAtEnd() {
        return getDuration() > 0 && length <= lastTime;
    }

    void setLength(long length) {
        this.length = length;
    }

    public void resetWarmup() {
        warmup = 5;
    }

    void onTimeChanged(long time) {
        if (time == 0 && warmup == 0) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Set when the reported time drifts more than 10 s from the wall clock
        boolean jumped = false;
        if (warmup > 0) {
            warmup--;
        } else if (lastUpdateMillis > 0) {
            // Example: lastTime 100000, 2000 ms of wall clock and a new time of 150000 give 48000,
            // over 10000, so jumped is true.
            if (Math.abs(time - lastTime - (currentTimeMillis - lastUpdateMillis)) <= 10000L) {
                jumped = false;
            } else {
                jumped = true;
            }
        }
        lastUpdateMillis = currentTimeMillis;
        // An unset startTime is taken from a first report with no warmup left, or from a report
        // after a jump.
        if (startTime == -1 && ((lastTime == -1 && warmup == 0) || jumped)) {
            startTime = time;
        }
        if ((length <= 0 || time > length) && startTime <= 0 && (lastTime <= 0 || jumped)) {
            startTime = time;
        }
        lastTime = time;
    }

    @Override
    public long getDuration() {
        if (length < lastTime || lastTime <= 0) {
            return -1;
        }
        return length;
    }

    @Override
    public long getPosition() {
        long start = startTime;
        long position = lastTime;
        // e.g. startTime 3600000 and lastTime 3630000 give 30000; a negative result gives 0.
        if (start > 0) {
            position -= start;
        }
        return position > 0 ? position : 0;
    }
}
