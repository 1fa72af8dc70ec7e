/*
 * Calls stop on the controller when run, so a stop can be posted or scheduled as a task.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

public final class PlayerReleaseTask implements Runnable {

    public final VlcPlaybackController controller;

    public PlayerReleaseTask(VlcPlaybackController vlcPlaybackController) {
        this.controller = vlcPlaybackController;
    }

    @Override
    public final void run() {
        this.controller.stop();
    }
}
