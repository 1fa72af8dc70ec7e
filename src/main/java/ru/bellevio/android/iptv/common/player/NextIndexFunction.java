/*
 * Function that maps a TrackSelection to a TrackEntry for the next track, wrapping around at the
 * end of the track list.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

public final class NextIndexFunction implements Function {
    public static final NextIndexFunction INSTANCE = new NextIndexFunction();

    private NextIndexFunction() {
    }

    @Override
    public final Object apply(Object obj) {
        PlaybackController.TrackSelection trackSelection = (PlaybackController.TrackSelection) obj;
        int defaultIndex = PlaybackController.DEFAULT_INDEX;
        int trackIndex = trackSelection.selected;
        if (trackIndex == -1) {
            trackIndex = 0;
        }
        trackIndex++;
        // No selection (-1) is treated as index 0, giving 1; with 3 tracks and index 2 selected,
        // (2+1)%3 gives 0. The track list must not be empty, since a size of zero makes the modulo
        // throw ArithmeticException.
        int nextIndex = trackIndex % trackSelection.tracks.size();
        return new PlaybackController.TrackEntry(trackSelection, nextIndex);
    }
}
