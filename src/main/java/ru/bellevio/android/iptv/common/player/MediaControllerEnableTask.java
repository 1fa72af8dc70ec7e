/*
 * Runnable that enables the settings button of the listener's controller view, reversing
 * MediaControllerDisableTask.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerEnableTask implements Runnable {
    public final MediaControllerView.PlayerEventListener listener;

    public MediaControllerEnableTask(MediaControllerView.PlayerEventListener playerEventListener) {
        this.listener = playerEventListener;
    }

    @Override
    public final void run() {
        listener.controllerView.settingsButton.setEnabled(true);
    }
}
