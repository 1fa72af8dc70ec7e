/*
 * Casts its argument to PlaybackController and hands it to stopPlayback, so a stop can wait for a
 * callback that supplies the controller.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackController;

public final class PlayerResultConsumer implements Consumer {

    public final VlcPlaybackController controller;

    public PlayerResultConsumer(VlcPlaybackController vlcPlaybackController) {
        this.controller = vlcPlaybackController;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.stopPlayback((PlaybackController) obj);
    }
}
