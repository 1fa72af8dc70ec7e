package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Supplier;

import org.videolan.libvlc.MediaPlayer;

/**
 * Defers VlcPlaybackController.getPosition for the captured event type and player until get is
 * called.
 */
public final class PositionSupplier implements Supplier {

    public final int eventType;
    public final MediaPlayer player;

    public PositionSupplier(int i, MediaPlayer mediaPlayer) {
        this.eventType = i;
        this.player = mediaPlayer;
    }

    @Override
    public final Object get() {
        return VlcPlaybackController.setAudioTrackIndex(this.eventType, this.player);
    }
}
