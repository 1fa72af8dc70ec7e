/*
 * Predicate that tests each item with the stored item's matches method. The argument must be a
 * PlaybackItem, and a null filter throws NullPointerException on the first call.
 */
package ru.bellevio.android.iptv.common.player;

import com.google.android.gms.common.util.Predicate;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/**
 * Accepts items that match the given item.
 * Strictly immutable.
 */
public final class PlaybackFilterPredicate implements Predicate {
    public final PlaybackItem filter;

    public PlaybackFilterPredicate(PlaybackItem filter) {

        this.filter = filter;
    }

    @Override
    public final boolean apply(Object obj) {
        return filter.matches((PlaybackItem) obj);
    }
}
