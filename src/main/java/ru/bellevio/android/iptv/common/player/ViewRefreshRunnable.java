/*
 * Runnable that calls MediaControllerView.onUserActivity for the captured view when run, so the
 * call can be posted or delayed.
 */
package ru.bellevio.android.iptv.common.player;

public final class ViewRefreshRunnable implements Runnable {

    public final MediaControllerView view;

    public ViewRefreshRunnable(MediaControllerView mediaControllerView) {
        this.view = mediaControllerView;
    }

    @Override
    public final void run() {
        MediaControllerView.onUserActivity(this.view);
    }
}
