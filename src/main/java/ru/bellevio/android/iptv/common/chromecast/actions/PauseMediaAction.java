/*
 * Pauses remote playback through the media client the cast player holds at the moment run is
 * called, not when the action is built.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class PauseMediaAction implements Runnable {
    public final CastPlayer player;

    public PauseMediaAction(CastPlayer castPlayer) {
        this.player = castPlayer;
    }

    @Override
    public final void run() {
        // With no media client attached, the call is silently dropped.
        RemoteMediaClient mediaClient = this.player.mediaClient;
        if (mediaClient != null) {
            mediaClient.pause();
        }
    }
}
