package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.d_2;

public final class RefreshMediaAction implements Runnable {
    public final CastPlayer player;

    public RefreshMediaAction(CastPlayer castPlayer) {
        this.player = castPlayer;
    }

    @Override
    public final void run() {
        // With no media client attached, the call is silently dropped.
        d_2 mediaClient = this.player.mediaClient;
        if (mediaClient != null) {
            mediaClient.x();
        }
    }
}
