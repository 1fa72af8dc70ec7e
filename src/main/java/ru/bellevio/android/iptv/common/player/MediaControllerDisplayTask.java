/*
 * Runnable that passes the flag fixed at construction to the controller view's setTracksEnabled,
 * so one instance always applies the same value.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerDisplayTask implements Runnable {
    public final MediaControllerView controllerView;
    public final boolean visible;

    public MediaControllerDisplayTask(MediaControllerView mediaControllerView, boolean isVisible) {

        this.controllerView = mediaControllerView;
        this.visible = isVisible;
    }

    @Override
    public final void run() {
        controllerView.setTracksEnabled(this.visible);
    }
}
