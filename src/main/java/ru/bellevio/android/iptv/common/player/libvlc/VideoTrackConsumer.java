package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackController;

/**
 * Turns the video track of a player on or off on the messenger thread.
 */
final class VideoTrackConsumer implements Consumer<PlaybackController> {

    private final VlcPlaybackController.CustomMediaPlayer player;
    private final boolean enabled;

    VideoTrackConsumer(VlcPlaybackController.CustomMediaPlayer player, boolean enabled) {
        this.player = player;
        this.enabled = enabled;
    }

    @Override
    public void accept(PlaybackController controller) {
        player.setVideoTrackEnabledDirect(enabled, controller);
    }
}
