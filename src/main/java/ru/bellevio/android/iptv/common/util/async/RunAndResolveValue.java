/*
 * Runs the task, then resolves with a value captured beforehand instead of NO_VALUE. This is how
 * thenRunOn passes the parent's value along the chain.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class RunAndResolveValue implements Runnable {
    public final Runnable runnable;
    public final Promise promise;
    public final Object value;

    public RunAndResolveValue(Runnable runnable, Promise promise, Object value) {
        this.runnable = runnable;
        this.promise = promise;
        this.value = value;
    }

    @Override
    public final void run() {
        runnable.run();
        promise.resolve(value);
    }
}
