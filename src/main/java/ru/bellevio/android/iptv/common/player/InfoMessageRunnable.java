/*
 * Runnable that shows a captured message on the video activity as an INFO overlay when run,
 * passing the fixed arguments 1000 and 36 to showOverlay.
 */
package ru.bellevio.android.iptv.common.player;

public final class InfoMessageRunnable implements Runnable {

    public final VideoActivity activity;

    public final String message;

    public InfoMessageRunnable(VideoActivity videoActivity, String str) {
        this.activity = videoActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        VideoActivity videoActivity = this.activity;
        String str = this.message;
        videoActivity.showOverlay(str, 1000, 36, VideoActivity.OverlayMode.INFO);
    }
}
