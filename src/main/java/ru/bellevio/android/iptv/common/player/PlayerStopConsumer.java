/*
 * Shared stateless consumer that calls stop on each controller it receives. It is reached through
 * INSTANCE because the constructor is private.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Stops the playback.
 * Strictly immutable.
 */
public final class PlayerStopConsumer implements Consumer<PlaybackController> {
    public static final PlayerStopConsumer INSTANCE = new PlayerStopConsumer();

    private PlayerStopConsumer() { }

    @Override
    public final void accept(PlaybackController object) {
        object.stop();
    }
}
