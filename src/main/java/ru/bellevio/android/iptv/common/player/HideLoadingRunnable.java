package ru.bellevio.android.iptv.common.player;

/**
 * A new stream is opening: the info panel of the previous one goes away.
 */
public final class HideLoadingRunnable implements Runnable {
    public final VideoActivity activity;

    public HideLoadingRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideInfoPanel();
    }
}
