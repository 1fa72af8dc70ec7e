/*
 * Stops cast playback and then runs onStopped, the continuation that CastPlayer.stopThen passes
 * in. When a client is bound, onStopped waits on the stop request's result.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.concurrent.TimeUnit;

public final class StopPlaybackAction implements Runnable {
    public final CastPlayer player;
    public final Runnable onStopped;

    public StopPlaybackAction(CastPlayer castPlayer, Runnable runnable) {
        this.player = castPlayer;
        this.onStopped = runnable;
    }

    @Override
    public final void run() {
        RemoteMediaClient mediaClient = this.player.mediaClient;
        if (mediaClient != null) {
            // onStopped is handed to the result of stop with a one-minute limit.
            mediaClient.stop().setResultCallback(new RunnableCallback(onStopped), 1L, TimeUnit.MINUTES);
            return;
        }
        // Without a media client there is nothing to stop, so onStopped runs at once on the
        // calling thread.
        onStopped.run();
    }
}
