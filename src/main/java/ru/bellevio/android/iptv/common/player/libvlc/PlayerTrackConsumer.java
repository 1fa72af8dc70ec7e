/*
 * Consumer that calls VlcPlaybackController.subscribeSurface with three values: the captured
 * MediaPlayer, the completion Runnable and the accept argument cast to PlayerHost. The captured
 * values are final and fixed at construction.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class PlayerTrackConsumer implements Consumer {

    public final VlcPlaybackController owner;
    public final MediaPlayer player;
    public final Runnable onDone;

    public PlayerTrackConsumer(VlcPlaybackController vlcPlaybackController, MediaPlayer mediaPlayer, Runnable runnable) {
        this.owner = vlcPlaybackController;
        this.player = mediaPlayer;
        this.onDone = runnable;
    }

    @Override
    public final void accept(Object obj) {
        this.owner.subscribeSurface(this.player, this.onDone, (PlayerHost) obj);
    }
}
