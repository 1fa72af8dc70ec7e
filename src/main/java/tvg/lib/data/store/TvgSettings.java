package tvg.lib.data.store;

import android.content.Context;

import tvg.lib.model.program.TvgChannel;

/**
 * Per-channel guide display settings. The only one is the time shift, taken from the playlist's
 * tvg-shift (hours); the app has no guide shift preference of its own.
 */
public class TvgSettings {

    private static final TvgSettings instance = new TvgSettings();

    private TvgSettings() {
    }

    public static TvgSettings getInstance(Context context) {
        return instance;
    }

    /** Milliseconds to add to the guide's times of this channel. */
    public long getTimeShift(TvgChannel channel) {
        return channel.getTvgShift() * 3600000L;
    }

    /** The settings a schedule list applies for this channel: its time shift. */
    public long forChannel(TvgChannel channel) {
        return getTimeShift(channel);
    }
}
