/*
 * Consumer that forwards its argument, cast to PlayerHost, to
 * VlcPlaybackController.applyPlayerState on the captured controller.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class StateEventConsumer implements Consumer {

    public final VlcPlaybackController owner;

    public StateEventConsumer(VlcPlaybackController vlcPlaybackController) {
        this.owner = vlcPlaybackController;
    }

    @Override
    public final void accept(Object obj) {
        this.owner.applyPlayerState((PlayerHost) obj);
    }
}
