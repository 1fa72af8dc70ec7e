package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.d_2;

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
        CastPlayer castPlayer = this.player;
        Runnable runnable = this.onStopped;
        d_2 mediaClient = castPlayer.mediaClient;
        if (mediaClient != null) {
            mediaClient.I();
            // onStopped is handed to the result of A with a one-minute limit.
            mediaClient.A(0, null).c(new RunnableCallback(runnable), 1L, TimeUnit.MINUTES);
            return;
        }
        // Without a media client the callback still runs at once, so callers are never left
        // waiting.
        runnable.run();
    }
}
