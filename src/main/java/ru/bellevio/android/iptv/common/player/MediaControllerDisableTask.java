/*
 * Runnable that disables the settings button of the listener's controller view.
 * MediaControllerEnableTask turns the button back on.
 */
package ru.bellevio.android.iptv.common.player;

public final class MediaControllerDisableTask implements Runnable {
    public final MediaControllerView.PlayerEventListener listener;

    public MediaControllerDisableTask(MediaControllerView.PlayerEventListener playerEventListener) {

        this.listener = playerEventListener;
    }

    @Override
    public final void run() {
        listener.controllerView.settingsButton.setEnabled(false);
    }
}
