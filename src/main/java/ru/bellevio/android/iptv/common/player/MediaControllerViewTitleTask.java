/*
 * Runnable that calls the view's static focusPlayButton helper with the controller view given at
 * construction.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerViewTitleTask implements Runnable {
    public final MediaControllerView controllerView;
    public MediaControllerViewTitleTask(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void run() {
        MediaControllerView.focusPlayButton(controllerView);
    }
}
