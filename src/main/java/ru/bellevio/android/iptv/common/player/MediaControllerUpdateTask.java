/*
 * Runnable that starts the controller view's progress updates. MediaControllerHideTask stops them.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerUpdateTask implements Runnable {
    public final MediaControllerView controllerView;

    public MediaControllerUpdateTask(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void run() {
        controllerView.startProgressUpdates();
    }
}
