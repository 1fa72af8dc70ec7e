/*
 * Listener added by thenAcceptOn. It passes the value to Promise.acceptOnResolve, which queues the
 * consumer on the child's main queue and resolves after it.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class SubmitAcceptAlt implements Consumer {
    public final Promise promise;
    public final Consumer consumer;

    public SubmitAcceptAlt(Promise promise, Consumer consumer) {
        this.promise = promise;
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object obj) {
        Promise.acceptOnResolve(this.promise, this.consumer, obj);
    }
}
