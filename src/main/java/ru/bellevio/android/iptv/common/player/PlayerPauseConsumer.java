/*
 * Shared stateless consumer that calls pause on each controller it receives. It is reached through
 * INSTANCE because the constructor is private.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Pauses the playback.
 * Strictly immutable.
 */
public final class PlayerPauseConsumer implements Consumer<PlaybackController> {
    public static final PlayerPauseConsumer INSTANCE = new PlayerPauseConsumer();

    private PlayerPauseConsumer() { }

    @Override
    public final void accept(PlaybackController object) {
        object.pause();
    }
}
