/*
 * Runnable that calls disconnect on a CastPlaybackController. release posts it to the activity to
 * drop the session and media listeners.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

public final class StopListeningAction implements Runnable {
    public final CastPlaybackController controller;

    public StopListeningAction(CastPlaybackController castPlaybackController) {
        this.controller = castPlaybackController;
    }

    @Override
    public final void run() {
        this.controller.disconnect();
    }
}
