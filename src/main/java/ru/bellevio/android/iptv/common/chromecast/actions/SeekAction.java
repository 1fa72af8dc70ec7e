/*
 * Runnable that seeks the cast media to time through RemoteMediaClient.seek. mediaClient is read
 * only when run, and the seek is skipped if none is bound.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class SeekAction implements Runnable {
    public final CastPlayer player;
    public final long time;

    public SeekAction(CastPlayer castPlayer, long time) {
        this.player = castPlayer;
        this.time = time;
    }

    @Override
    public final void run() {
        RemoteMediaClient mediaClient = this.player.mediaClient;
        if (mediaClient != null) {
            mediaClient.seek(time);
        }
    }
}
