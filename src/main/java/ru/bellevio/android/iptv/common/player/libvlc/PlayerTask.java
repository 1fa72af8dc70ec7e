/*
 * Runnable that passes the captured MediaPlayer to the static
 * VlcPlaybackController.releasePlayerSync on whichever thread runs it.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerTask implements Runnable {

    public final MediaPlayer player;

    public PlayerTask(MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
    }

    @Override
    public final void run() {
        VlcPlaybackController.releasePlayerSync(this.player);
    }
}
