/*
 * A Runnable that calls refreshCastState on the held activity each time it is run.
 */
package ru.bellevio.android.iptv.common.player;

public final class RefreshCastRunnable implements Runnable {

    public final VideoActivity activity;

    public RefreshCastRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshCastState();
    }
}
