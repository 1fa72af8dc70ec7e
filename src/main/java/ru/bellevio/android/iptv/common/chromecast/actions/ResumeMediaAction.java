/*
 * Runnable that resumes playback on the cast device. It reads the player's mediaClient only when
 * run, so it does nothing if no session is bound by then.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class ResumeMediaAction implements Runnable {
    public final CastPlayer player;

    public ResumeMediaAction(CastPlayer castPlayer) {
        this.player = castPlayer;
    }

    @Override
    public final void run() {
        RemoteMediaClient mediaClient = this.player.mediaClient;
        if (mediaClient != null) {
            mediaClient.play();
        }
    }
}
