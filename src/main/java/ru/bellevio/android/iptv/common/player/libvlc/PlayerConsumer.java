/*
 * Passes the PlayerHost it receives to detachHost on the controller; a value that is not a
 * PlayerHost throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class PlayerConsumer implements Consumer {

    public final VlcPlaybackController controller;

    public PlayerConsumer(VlcPlaybackController vlcPlaybackController) {
        this.controller = vlcPlaybackController;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.detachHost((PlayerHost) obj);
    }
}
