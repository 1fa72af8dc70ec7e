/*
 * Consumer that calls VlcPlaybackController.releaseThenRun with the captured MediaPlayer and
 * Runnable, plus the accept argument cast to PlaybackController. An argument of another type
 * throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlaybackController;

public final class PlayerCallbackConsumer implements Consumer {

    public final VlcPlaybackController owner;
    public final MediaPlayer player;
    public final Runnable callback;

    public PlayerCallbackConsumer(VlcPlaybackController vlcPlaybackController, MediaPlayer mediaPlayer, Runnable runnable) {
        this.owner = vlcPlaybackController;
        this.player = mediaPlayer;
        this.callback = runnable;
    }

    @Override
    public final void accept(Object obj) {
        this.owner.releaseThenRun(this.player, this.callback, (PlaybackController) obj);
    }
}
