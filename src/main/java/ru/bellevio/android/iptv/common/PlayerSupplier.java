/*
 * Defers loading a program for one playback item: get calls loadProgram on the captured manager
 * only when invoked.
 */
package ru.bellevio.android.iptv.common;

import androidx.core.util.Supplier;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class PlayerSupplier implements Supplier {
    public final PlaybackManager owner;

    public final PlaybackItem session;

    public PlayerSupplier(PlaybackManager owner, PlaybackItem session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final Object get() {
        return owner.loadProgram(session);
    }
}
