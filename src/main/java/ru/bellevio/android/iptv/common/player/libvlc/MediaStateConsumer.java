/*
 * Binds a PlaybackItem to VlcPlaybackController.requestSpuTrack so the call can run as a Consumer.
 * accept casts its argument to PlaybackController and passes it, with the captured item, to the
 * captured controller.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class MediaStateConsumer implements Consumer {

    public final VlcPlaybackController owner;
    public final PlaybackItem state;

    public MediaStateConsumer(VlcPlaybackController vlcPlaybackController, PlaybackItem playbackItem) {
        this.owner = vlcPlaybackController;
        this.state = playbackItem;
    }

    @Override
    public final void accept(Object obj) {
        this.owner.requestSpuTrack(this.state, (PlaybackController) obj);
    }
}
