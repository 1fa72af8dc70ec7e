/*
 * Binds start parameters to a controller so that, when a PlaybackController arrives through the
 * callback, startPlayback runs with those parameters; any other argument type throws
 * ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.PlaybackController;

public final class ParamsResultConsumer implements Consumer {

    public final VlcPlaybackController controller;
    public final PlayerStartParams startParams;

    public ParamsResultConsumer(VlcPlaybackController vlcPlaybackController, PlayerStartParams playerStartParams) {
        this.controller = vlcPlaybackController;
        this.startParams = playerStartParams;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.startPlayback(this.startParams, (PlaybackController) obj);
    }
}
