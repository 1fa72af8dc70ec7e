package ru.bellevio.android.iptv.common.player;

import com.google.android.gms.common.util.Predicate;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/**
 * Accepts an item if the service has no current source or the current source matches it.
 * Strictly immutable.
 */
public final class PlaybackServiceFilter implements Predicate {
    public final PlaybackService.CastMediaCallback playbackServiceEntry;

    public PlaybackServiceFilter(PlaybackService.CastMediaCallback entry) {
        playbackServiceEntry = entry;
    }

    @Override
    public final boolean apply(Object obj) {
        PlaybackItem current = this.playbackServiceEntry.service.getCurrentSource();
        // A null current source accepts every item; otherwise the current source decides the
        // match. The argument must be a PlaybackItem.
        return current == null || current.matches((PlaybackItem) obj);
    }
}
