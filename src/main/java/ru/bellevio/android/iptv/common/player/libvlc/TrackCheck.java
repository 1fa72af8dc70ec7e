package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Supplier;

/**
 * Selects a subtitle track by its position in the player's list, off the caller's thread.
 */
final class TrackCheck implements Supplier<Boolean> {

    private final VlcPlaybackController controller;
    private final int index;

    TrackCheck(VlcPlaybackController controller, int index) {
        this.controller = controller;
        this.index = index;
    }

    @Override
    public Boolean get() {
        return controller.selectSpuTrack(index);
    }
}
