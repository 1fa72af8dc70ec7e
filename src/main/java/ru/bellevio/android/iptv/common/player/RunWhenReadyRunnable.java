/*
 * When run, passes the wrapped action to the service's runWhenReady instead of running the action
 * directly.
 */
package ru.bellevio.android.iptv.common.player;

public final class RunWhenReadyRunnable implements Runnable {

    public final PlaybackService service;
    public final Runnable action;

    public RunWhenReadyRunnable(PlaybackService service, Runnable action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void run() {
        service.runWhenReady(action);
    }
}
