/*
 * Same steps as RunAndResolve, used by Scheduler.runOnMain. If the runnable throws, the promise
 * stays unresolved.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class RunAndResolveAsync implements Runnable {
    public final Runnable runnable;
    public final Promise promise;

    public RunAndResolveAsync(Runnable runnable, Promise promise) {
        this.runnable = runnable;
        this.promise = promise;
    }

    @Override
    public final void run() {
        runnable.run();
        promise.resolve(Promise.NO_VALUE);
    }
}
