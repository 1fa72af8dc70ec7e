package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Stops the playback if it is playing, otherwise pauses it.
 * Strictly immutable.
 */
public final class PlayerToggleConsumer implements Consumer<PlaybackController> {
    public static final PlayerToggleConsumer INSTANCE = new PlayerToggleConsumer();

    private PlayerToggleConsumer() { }

    @Override
    public final void accept(PlaybackController object) {
        // isPlaying is read once, so exactly one of stop or pause runs per call.
        if (object.isPlaying()) {
            object.stop();
        } else {
            object.pause();
        }
    }
}
