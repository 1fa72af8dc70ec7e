/*
 * Calls volumeUpStep on the controller each time it runs, so one volume step can be posted or
 * repeated.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

public final class PlayerUpdateTask implements Runnable {

    public final VlcPlaybackController controller;

    public PlayerUpdateTask(VlcPlaybackController vlcPlaybackController) {
        this.controller = vlcPlaybackController;
    }

    @Override
    public final void run() {
        this.controller.volumeUpStep();
    }
}
