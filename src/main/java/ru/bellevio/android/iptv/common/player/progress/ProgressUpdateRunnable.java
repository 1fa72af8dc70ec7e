/*
 * Posted by ProgressController.scheduleUpdate; each run re-selects the source and redraws the bar
 * through refresh.
 */
package ru.bellevio.android.iptv.common.player.progress;

public final class ProgressUpdateRunnable implements Runnable {
    public final ProgressController controller;

    public ProgressUpdateRunnable(ProgressController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.refresh();
    }
}
