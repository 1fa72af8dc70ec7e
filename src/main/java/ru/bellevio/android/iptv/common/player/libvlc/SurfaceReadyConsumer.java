/*
 * Waits for a SurfaceView through the callback and then calls attachVout with the MediaPlayer,
 * Runnable and PlayerHost bound at construction, so video output is attached only once a surface
 * is supplied. Any argument that is not a SurfaceView throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.view.SurfaceView;

import androidx.core.util.Consumer;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class SurfaceReadyConsumer implements Consumer {

    public final VlcPlaybackController controller;
    public final MediaPlayer mediaPlayer;
    public final Runnable runnable;
    public final PlayerHost playerHost;

    public SurfaceReadyConsumer(VlcPlaybackController vlcPlaybackController, MediaPlayer mediaPlayer,
                         Runnable runnable, PlayerHost playerHost) {
        this.controller = vlcPlaybackController;
        this.mediaPlayer = mediaPlayer;
        this.runnable = runnable;
        this.playerHost = playerHost;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.attachVout(this.mediaPlayer, this.runnable, this.playerHost, (SurfaceView) obj);
    }
}
