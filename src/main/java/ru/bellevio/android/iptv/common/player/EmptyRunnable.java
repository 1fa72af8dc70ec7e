/*
 * Shared stateless Runnable whose run has no effect, for places that require a callback but need
 * no action.
 */
package ru.bellevio.android.iptv.common.player;

public final class EmptyRunnable implements Runnable {
    public static final EmptyRunnable INSTANCE = new EmptyRunnable();

    private EmptyRunnable() {
    }

    @Override
    public final void run() {
        int defaultIndex = PlaybackController.DEFAULT_INDEX;
    }
}
