package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Toggles between playing and paused; an idle player starts with the saved params.
 * Strictly immutable.
 */
public final class PlayerToggleConsumer implements Consumer<PlaybackController> {
    public static final PlayerToggleConsumer INSTANCE = new PlayerToggleConsumer();

    private PlayerToggleConsumer() { }

    @Override
    public final void accept(PlaybackController object) {
        object.togglePlayback();
    }
}
