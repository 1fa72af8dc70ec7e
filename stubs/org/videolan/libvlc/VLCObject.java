// Stand-in for org.videolan.libvlc.VLCObject of LibVLC 3.x (libvlc-all): a reference-counted object whose
// events reach their listener on the main looper, as the real one delivers them.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

public abstract class VLCObject {

    private int refCount = 1;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized boolean isReleased() {
        return refCount == 0;
    }

    public synchronized boolean retain() {
        if (refCount == 0) {
            return false;
        }
        refCount++;
        return true;
    }

    public void release() {
        boolean freed;
        synchronized (this) {
            if (refCount == 0) {
                return;
            }
            freed = --refCount == 0;
        }
        if (freed) {
            onReleased();
        }
    }

    /** Called once the last reference is gone. */
    protected void onReleased() {
    }

    protected void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    protected void postToMainDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    protected void removeFromMain(Runnable task) {
        mainHandler.removeCallbacks(task);
    }
}
