/*
 * A stateless singleton test that is true when a track selection holds two or more tracks; for
 * example, one track gives false and two give true.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Predicate;

public final class HasSeveralTracksPredicate implements Predicate<PlaybackController.TrackSelection> {

    public static final HasSeveralTracksPredicate INSTANCE = new HasSeveralTracksPredicate();

    private HasSeveralTracksPredicate() {
    }

    @Override
    public boolean test(PlaybackController.TrackSelection trackList) {
        return trackList.tracks.size() >= 2;
    }
}
