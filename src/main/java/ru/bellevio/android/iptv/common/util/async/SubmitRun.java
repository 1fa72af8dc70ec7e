/*
 * Listener added by thenRunOn. It queues the runnable on the child's main queue through
 * Promise.runOn; the child then resolves with the original value.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class SubmitRun implements Consumer {
    public final Promise promise;
    public final Runnable runnable;

    public SubmitRun(Promise promise, Runnable runnable) {
        this.promise = promise;
        this.runnable = runnable;
    }

    @Override
    public final void accept(Object obj) {
        Promise.runOn(this.promise, this.runnable, obj);
    }
}
