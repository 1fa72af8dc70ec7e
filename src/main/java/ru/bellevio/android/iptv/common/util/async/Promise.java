/*
 * Promise whose value is set by resolve and pushed to listeners on whichever thread resolves it.
 * Each combinator creates a child promise on the same Scheduler and attaches a small Consumer
 * here, such as ApplyAndChain or SubmitAccept, so chains are built from these listener objects.
 * Only the then* methods switch threads, by submitting work to the scheduler's background or main
 * queue. A promise stays in the scheduler's pending list until it resolves, and Scheduler.shutdown
 * cancels the pending ones so that later resolves and listeners are ignored.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Promise {
    /**
     * Result marker for tasks that produce nothing. It is non-null, so listeners get a value.
     */
    static final Object NO_VALUE = new Object();
    /**
     * Set by Scheduler.shutdown; once true, resolve and addListener return without doing anything.
     */
    private final AtomicBoolean cancelled;
    /**
     * The queue used by execute and the static submit helpers. Derived promises inherit it, except
     * the then* children, which take the background or main queue.
     */
    private final TaskQueue executor;
    private final List listeners;
    private final Scheduler scheduler;
    private final AtomicReference value;
    /**
     * Kept apart from value so that resolving with null still counts as resolved for listeners
     * added later.
     */
    private boolean resolved;

    protected Promise(Scheduler scheduler, TaskQueue taskQueue) {
        this.value = new AtomicReference();
        this.listeners = new CopyOnWriteArrayList();
        this.cancelled = new AtomicBoolean();
        this.scheduler = scheduler;
        this.executor = taskQueue;
        scheduler.register(this);
    }

    /**
     * Each of these three helpers queues its task on the promise's own queue, and the task
     * resolves the promise only after the user callback returns.
     */
    static void acceptOn(Promise promise, Consumer consumer, Object obj) {
        promise.executor.submit(new AcceptAndResolveAlt(consumer, obj, promise));
    }

    static void runOn(Promise promise, Runnable runnable, Object obj) {
        promise.executor.submit(new RunAndResolveValue(runnable, promise, obj));
    }

    static void acceptOnResolve(Promise promise, Consumer consumer, Object obj) {
        promise.executor.submit(new AcceptAndResolve(consumer, obj, promise));
    }

    void cancel() {
        this.cancelled.set(true);
    }

    void setValue(Object obj) {
        this.value.set(obj);
    }

    protected void resolve(Object obj) {
        if (this.cancelled.get()) {
            return;
        }
        // The value and flag are set under the same lock addListener holds. A listener therefore
        // either sees resolved or is already in the list before the loop below reads it.
        synchronized (this) {
            this.value.set(obj);
            this.resolved = true;
        }
        // Listeners run on the resolving thread, outside the lock. One that throws stops the rest
        // and skips unregister.
        for (final Consumer consumer : (List<Consumer>) this.listeners) {
            consumer.accept(obj);
        }
        this.scheduler.unregister(this);
    }

    public Promise filter(Predicate predicate) {
        final Promise promise = new Promise(this.scheduler, this.executor);
        // When the predicate rejects the value, the returned promise never resolves.
        addListener(new ResolveIfMatches(predicate, promise));
        return promise;
    }

    /**
     * The function must return a promise of Boolean. The result resolves with this promise's own
     * value only when that Boolean is true.
     */
    public Promise map(Function function) {
        final Promise promise = new Promise(this.scheduler, this.executor);
        addListener(new ApplyAndChain(function, promise));
        return promise;
    }

    /**
     * Runs the consumer on the calling thread if a non-null value is present or the promise has
     * resolved. Otherwise it runs later, on whichever thread resolves.
     */
    void addListener(final Consumer consumer) {
        if (this.cancelled.get()) {
            return;
        }
        synchronized (this) {
            Object obj = this.value.get();
            // A non-null value from Scheduler.completed counts here even though resolved is still
            // false.
            if (obj != null || this.resolved) {
                consumer.accept(obj);
            } else {
                this.listeners.add(consumer);
            }
        }
    }

    void execute(Runnable runnable) {
        this.executor.submit(runnable);
    }

    public Promise transform(Function function) {
        final Promise promise = new Promise(this.scheduler, this.executor);
        // The function runs synchronously on the thread that resolves this promise.
        addListener(new ApplyAndResolve(function, promise));
        return promise;
    }

    public Promise thenAccept(Consumer consumer) {
        // The child lives on the background queue: the consumer is submitted there, and the child
        // resolves with the same value afterward.
        final Promise promise = new Promise(this.scheduler, this.scheduler.backgroundQueue);
        addListener(new SubmitAccept(promise, consumer));
        return promise;
    }

    public Promise flatMap(Function function) {
        final Promise promise = new Promise(this.scheduler, this.executor);
        addListener(new ApplyAndChainDirect(function, promise));
        return promise;
    }

    public Promise thenAcceptOn(Consumer consumer) {
        // Same as thenAccept, but the consumer runs on the main looper's queue.
        final Promise promise = new Promise(this.scheduler, this.scheduler.mainQueue);
        addListener(new SubmitAcceptAlt(promise, consumer));
        return promise;
    }

    public Promise thenRunOn(Runnable runnable) {
        final Promise promise = new Promise(this.scheduler, this.scheduler.mainQueue);
        // The runnable ignores the value, but once it has run on the main queue the child resolves
        // with this promise's value.
        addListener(new SubmitRun(promise, runnable));
        return promise;
    }
}
