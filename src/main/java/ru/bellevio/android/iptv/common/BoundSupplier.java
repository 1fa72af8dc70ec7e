/*
 * Defers a program guide lookup: get calls loadProgramGuide with the captured playback item on
 * whatever PlaylistUpdateListener.access returns for the captured owner.
 */
package ru.bellevio.android.iptv.common;

import androidx.core.util.Supplier;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class BoundSupplier implements Supplier {
    public final PlaybackManager.PlaylistUpdateListener owner;
    public final PlaybackItem session;

    public BoundSupplier(PlaybackManager.PlaylistUpdateListener owner, PlaybackItem session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final Object get() {
        // The lookup runs only when get is called, not in the constructor.
        return PlaybackManager.PlaylistUpdateListener.access(owner).loadProgramGuide(session);
    }
}
