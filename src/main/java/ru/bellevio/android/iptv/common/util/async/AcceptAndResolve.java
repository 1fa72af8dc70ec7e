/*
 * Task that passes a value to a consumer and then resolves the promise with that same value, so
 * the promise settles only after the consumer returns. Promise.acceptOnResolve queues it for
 * thenAcceptOn.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class AcceptAndResolve implements Runnable {
    public final Consumer consumer;
    public final Object value;
    public final Promise promise;

    public AcceptAndResolve(Consumer consumer, Object value, Promise promise) {
        this.consumer = consumer;
        this.value = value;
        this.promise = promise;
    }

    @Override
    public final void run() {
        consumer.accept(value);
        promise.resolve(value);
    }
}
