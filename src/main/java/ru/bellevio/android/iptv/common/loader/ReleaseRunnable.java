/*
 * Runnable that calls release on its TvgObserver, so that call can be passed wherever a Runnable
 * is expected.
 */
package ru.bellevio.android.iptv.common.loader;

public final class ReleaseRunnable implements Runnable {

    public final TvgObserver target;

    public ReleaseRunnable(TvgObserver target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.release();
    }
}
