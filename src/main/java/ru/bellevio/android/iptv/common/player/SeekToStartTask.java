package ru.bellevio.android.iptv.common.player;

/**
 * Deferred task that moves the player to position zero.
 */
public final class SeekToStartTask implements Runnable {
    public final VideoActivity activity;

    public SeekToStartTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        PlaybackService service = PlaybackServiceHolder.getService();
        if (service != null) {
            service.getPlayer().seekInPlayer(0);
        }
    }
}
