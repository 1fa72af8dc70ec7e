/*
 * Runnable that waits for the playback service, binding first if needed, and then hands it to the
 * video activity through VideoActivityServiceConsumer.
 */
package ru.bellevio.android.iptv.common.player;

public final class ServiceBindRunnable implements Runnable {

    public final VideoActivity activity;

    public ServiceBindRunnable(VideoActivity videoActivity) {
        this.activity = videoActivity;
    }

    @Override
    public final void run() {
        VideoActivity videoActivity = this.activity;
        int unusedFlag = VideoActivity.unusedFlag;
        PlaybackServiceHolder.whenAvailable(videoActivity, new VideoActivityServiceConsumer(videoActivity));
    }
}
