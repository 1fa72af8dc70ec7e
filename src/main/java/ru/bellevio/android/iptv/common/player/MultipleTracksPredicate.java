/*
 * A stateless singleton with the same two-or-more-tracks test as HasSeveralTracksPredicate; for
 * example, three tracks pass and an empty list fails.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Predicate;

public final class MultipleTracksPredicate implements Predicate<PlaybackController.TrackSelection> {

    public static final MultipleTracksPredicate INSTANCE = new MultipleTracksPredicate();

    private MultipleTracksPredicate() {
    }

    public boolean test(PlaybackController.TrackSelection trackList) {
        boolean hasSeveralTracks = trackList.tracks.size() >= 2;
        return hasSeveralTracks;
    }
}
