/*
 * Seekable means position ≥ 0 and duration > 0; for example, position 0 of 1000 ms passes.
 */
package ru.bellevio.android.iptv.common.player.control;

public final class PositionHelper {

    private PositionHelper() {
    }

    public static boolean isSeekable(PlaybackPosition position) {
        return position.getPosition() >= 0 && position.getDuration() > 0;
    }
}
