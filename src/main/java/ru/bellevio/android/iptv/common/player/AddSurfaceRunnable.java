/*
 * Keeps the activity, the new surface view and its two callbacks in final fields, so the whole
 * addOverlaySurface call can be queued as a Runnable and made later exactly as it was built.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Puts a new video surface into the activity on the UI thread. */
public final class AddSurfaceRunnable implements Runnable {
    public final VideoActivity activity;
    public final SurfaceView view;
    public final SurfaceHolder.Callback callback;
    public final VideoActivity.SurfaceReadyCallback readyCallback;

    public AddSurfaceRunnable(VideoActivity activity, SurfaceView view, SurfaceHolder.Callback callback,
                              VideoActivity.SurfaceReadyCallback readyCallback) {
        this.activity = activity;
        this.view = view;
        this.callback = callback;
        this.readyCallback = readyCallback;
    }

    @Override
    public void run() {
        // Both callbacks are handed over unchanged, and run does nothing besides this one call.
        activity.addOverlaySurface(view, callback, readyCallback);
    }
}
