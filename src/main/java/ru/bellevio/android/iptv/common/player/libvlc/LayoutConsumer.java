/*
 * Adapts VlcPlaybackController.applyVideoParams to a Consumer. The VideoParams are captured at
 * construction, and accept supplies the PlaybackController argument cast from Object, so an
 * argument of another type throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackController.VideoParams;

public final class LayoutConsumer implements Consumer {

    public final VlcPlaybackController owner;
    public final VideoParams config;

    public LayoutConsumer(VlcPlaybackController vlcPlaybackController, VideoParams videoParams) {
        this.owner = vlcPlaybackController;
        this.config = videoParams;
    }

    @Override
    public final void accept(Object obj) {
        this.owner.applyVideoParams(this.config, (PlaybackController) obj);
    }
}
