/*
 * Consumer that passes its argument, cast to PlayerHost, to
 * VlcPlaybackController.unsubscribeSurface on the captured controller.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class PlaybackConsumer implements Consumer {

    public final VlcPlaybackController owner;

    public PlaybackConsumer(VlcPlaybackController vlcPlaybackController) {
        this.owner = vlcPlaybackController;
    }

    @Override
    public final void accept(Object obj) {
        this.owner.unsubscribeSurface((PlayerHost) obj);
    }
}
