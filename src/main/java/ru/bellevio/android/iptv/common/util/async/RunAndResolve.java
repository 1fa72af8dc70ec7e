/*
 * Runs the task, then resolves with NO_VALUE, a non-null marker that addListener passes on.
 * Scheduler.runAsync uses it.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class RunAndResolve implements Runnable {
    public final Runnable runnable;
    public final Promise promise;

    public RunAndResolve(Runnable runnable, Promise promise) {
        this.runnable = runnable;
        this.promise = promise;
    }

    @Override
    public final void run() {
        runnable.run();
        promise.resolve(Promise.NO_VALUE);
    }
}
