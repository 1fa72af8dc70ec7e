package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Supplier;

import org.videolan.libvlc.MediaPlayer;

/**
 * Defers VlcPlaybackController.setAudioTrackIndex for the captured track index and player until
 * get is called.
 */
public final class PositionSupplier implements Supplier {

    public final int trackIndex;
    public final MediaPlayer player;

    public PositionSupplier(int trackIndex, MediaPlayer mediaPlayer) {
        this.trackIndex = trackIndex;
        this.player = mediaPlayer;
    }

    @Override
    public final Object get() {
        return VlcPlaybackController.setAudioTrackIndex(this.trackIndex, this.player);
    }
}
