package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Brings the cast bar back while a session is connected, e.g. after fullscreen hid it. It only
 * shows the bar: the cast mode itself is set by setCastMode, which calls this.
 */
public final class ShowCastOverlayRunnable implements Runnable {
    public final VideoActivity activity;

    public ShowCastOverlayRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (ChromecastService.getInstance(activity).isConnected()) {
            activity.castAnimator.setVisible(true);
        }
    }
}
