/*
 * Listener added by thenAccept. On resolve it hands the consumer and value to Promise.acceptOn,
 * which queues them on the child's background queue.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class SubmitAccept implements Consumer {
    public final Promise promise;
    public final Consumer consumer;

    public SubmitAccept(Promise promise, Consumer consumer) {
        this.promise = promise;
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object obj) {
        Promise.acceptOn(this.promise, this.consumer, obj);
    }
}
