/*
 * Runnable that makes the given activity show its no-signal state when run.
 */
package ru.bellevio.android.iptv.common.player;

public final class VideoActivityChannelsTask implements Runnable {
    public final VideoActivity activity;
    public VideoActivityChannelsTask(VideoActivity videoActivity) {
        activity = videoActivity;
    }

    @Override
    public final void run() {
        activity.showNoSignal();
    }
}
