/*
 * Runnable that passes the flag stored at construction to the controller view's setPlayIcon, so
 * the call can be posted and run later.
 */
package ru.bellevio.android.iptv.common.player;

public final class ControllerVisibilityTask implements Runnable {
    public final boolean visible;
    public final MediaControllerView view;

    public ControllerVisibilityTask(MediaControllerView view, boolean visible) {
        this.view = view;
        this.visible = visible;
    }

    @Override
    public final void run() {
        view.setPlayIcon(visible);
    }
}
