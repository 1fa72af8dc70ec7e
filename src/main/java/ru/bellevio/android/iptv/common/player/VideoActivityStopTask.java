/*
 * Runnable that shows the activity's media controller in its default form. mediaController must be
 * set before the task runs.
 */
package ru.bellevio.android.iptv.common.player;

public final class VideoActivityStopTask implements Runnable {
    public final VideoActivity activity;
    public VideoActivityStopTask(VideoActivity videoActivity) {
        activity = videoActivity;
    }

    @Override
    public final void run() {
        activity.mediaController.showControllerDefault();
    }
}
