/*
 * Runnable that calls connect on a CastPlaybackController. This lets the controller's constructor
 * have its session listener added on the activity.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

public final class StartListeningAction implements Runnable {
    public final CastPlaybackController controller;

    public StartListeningAction(CastPlaybackController castPlaybackController) {
        this.controller = castPlaybackController;
    }

    @Override
    public final void run() {
        this.controller.connect();
    }
}
