/*
 * Runs the consumer, then resolves with the input value. Promise.acceptOn queues it on the
 * background queue for thenAccept. If the consumer throws, the promise is left unresolved.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class AcceptAndResolveAlt implements Runnable {
    public final Consumer consumer;
    public final Object value;
    public final Promise promise;

    public AcceptAndResolveAlt(Consumer consumer, Object value, Promise promise) {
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
