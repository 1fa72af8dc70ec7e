/*
 * Keeps the old and new surface views and the ready callback in final fields, so the swap can be
 * queued and later done by one call to the activity's setSurfaceVisibility.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.SurfaceView;

/** Replaces the old video surface by the new one on the UI thread. */
public final class SwapSurfaceRunnable implements Runnable {
    public final VideoActivity activity;
    public final SurfaceView oldSurface;
    public final SurfaceView newSurface;
    public final VideoActivity.SurfaceReadyCallback callback;

    public SwapSurfaceRunnable(VideoActivity activity, SurfaceView oldSurface, SurfaceView newSurface,
                               VideoActivity.SurfaceReadyCallback callback) {
        this.activity = activity;
        this.oldSurface = oldSurface;
        this.newSurface = newSurface;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The old surface goes before the new one, and the callback is handed over unchanged.
        activity.setSurfaceVisibility(oldSurface, newSurface, callback);
    }
}
