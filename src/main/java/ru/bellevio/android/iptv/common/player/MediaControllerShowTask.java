/*
 * Runnable that calls the view's static restoreFocus helper with the controller view given at
 * construction.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerShowTask implements Runnable {
    public final MediaControllerView controllerView;

    public MediaControllerShowTask(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void run() {
        MediaControllerView.restoreFocus(controllerView);
    }
}
