/*
 * Picks the track after the selected one, wrapping back to the start, and returns it as a
 * TrackEntry on the same selection.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

public final class NextTrackFunction implements Function<PlaybackController.TrackSelection, PlaybackController.TrackEntry> {

    public static final NextTrackFunction INSTANCE = new NextTrackFunction();

    private NextTrackFunction() {
    }

    @Override
    public PlaybackController.TrackEntry apply(PlaybackController.TrackSelection trackList) {
        int selectedIndex = trackList.selected;
        // No selection is treated like the first track
        int nextIndex = ((selectedIndex == -1 ? 0 : selectedIndex) + 1) % trackList.tracks.size();
        return new PlaybackController.TrackEntry(trackList, nextIndex);
    }
}
