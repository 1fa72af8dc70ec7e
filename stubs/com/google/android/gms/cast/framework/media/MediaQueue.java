// Stand-in for the Cast SDK's framework.media.MediaQueue (D3): tells its callbacks when the receiver's queue changes.
package com.google.android.gms.cast.framework.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaQueue {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    MediaQueue() {
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    void notifyChanged() {
        for (Callback callback : callbacks) {
            callback.mediaQueueChanged();
        }
    }

    public abstract static class Callback {
        public void mediaQueueChanged() {
        }
    }
}
