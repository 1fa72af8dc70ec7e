package ru.bellevio.android.iptv.common.player;

/**
 * Runnable that stops the controller view's progress updates when posted.
 */
public final class MediaControllerHideTask implements Runnable {
    public final MediaControllerView controllerView;

    public MediaControllerHideTask(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void run() {
        controllerView.stopProgressUpdates();
    }
}
