/*
 * Binds start parameters to a controller so that, when a PlaybackController arrives through the
 * callback, createPlayer runs with them; any other argument type throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.PlaybackController;

public final class StartParamsConsumer implements Consumer {

    public final VlcPlaybackController controller;
    public final PlayerStartParams startParams;

    public StartParamsConsumer(VlcPlaybackController vlcPlaybackController, PlayerStartParams playerStartParams) {
        this.controller = vlcPlaybackController;
        this.startParams = playerStartParams;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.createPlayer(this.startParams, (PlaybackController) obj);
    }
}
