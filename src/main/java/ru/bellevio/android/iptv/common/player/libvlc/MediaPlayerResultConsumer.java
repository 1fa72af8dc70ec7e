/*
 * Binds a controller and a MediaPlayer so a later callback passes the PlaybackController it
 * receives to releasePlayer with that player; any other argument type throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlaybackController;

public final class MediaPlayerResultConsumer implements Consumer {

    public final VlcPlaybackController controller;
    public final MediaPlayer mediaPlayer;

    public MediaPlayerResultConsumer(VlcPlaybackController vlcPlaybackController, MediaPlayer mediaPlayer) {
        this.controller = vlcPlaybackController;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.releasePlayer(this.mediaPlayer, (PlaybackController) obj);
    }
}
