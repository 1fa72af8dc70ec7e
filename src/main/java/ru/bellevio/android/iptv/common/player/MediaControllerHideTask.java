package ru.bellevio.android.iptv.common.player;

/**
 * Runnable that cancels the controller view's seek updates when posted.
 */
public final class MediaControllerHideTask implements Runnable {
    public final MediaControllerView controllerView;

    public MediaControllerHideTask(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void run() {
        controllerView.cancelSeekUpdates();
    }
}
