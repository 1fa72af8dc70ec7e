package ru.bellevio.android.iptv.common.player.control;

/** Position and duration of the stream being played, in ms; -1 = unknown. */
public interface PlaybackPosition {

    long getPosition();

    long getDuration();

    /** The position is known and can be moved. */
    boolean isSeekable();

    /** A stream without a known end. */
    default boolean isLive() {
        return getDuration() <= 0;
    }
}
