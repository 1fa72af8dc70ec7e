/*
 * Creates promises and owns the two queues they run on: a background queue and a queue on the main
 * looper. supplyAsync, runAsync and runOnMain submit work and resolve a new promise when it
 * finishes; completed makes one that already holds a value. Every promise registers itself in
 * pending when built and leaves it when it resolves. That lets shutdown cancel whatever is
 * outstanding and then drop queued work on both queues.
 */
package ru.bellevio.android.iptv.common.util.async;

import android.os.Looper;

import androidx.core.util.Supplier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scheduler {
    // Message "what" ids used to tell apart the handler queues of each scheduler
    private static int nextId = 109238798;
    private List pending = new CopyOnWriteArrayList();
    final TaskQueue backgroundQueue;
    final TaskQueue mainQueue;

    /**
     * what becomes the message id of the main queue, and also of the background queue when created
     * through createForLooper.
     */
    public Scheduler(TaskQueue taskQueue, int what) {
        this.backgroundQueue = taskQueue;
        this.mainQueue = new HandlerQueue(Looper.getMainLooper(), what);
    }

    public static Scheduler create() {
        // Each factory call takes the current id and advances it, so schedulers made one after
        // another get different message ids.
        int id = nextId;
        nextId = id + 1;
        return new Scheduler(new ThreadPoolQueue(), id);
    }

    public static Scheduler createForLooper(Looper looper) {
        int id = nextId;
        nextId = id + 1;
        // Here both queues are HandlerQueues with the same id: one on the given looper and one on
        // the main looper.
        return new Scheduler(new HandlerQueue(looper, id), id);
    }

    public Promise supplyAsync(Supplier supplier) {
        Promise promise = new Promise(this, this.backgroundQueue);
        promise.execute(new SupplyAndResolve(supplier, promise));
        return promise;
    }

    public Promise runAsync(Runnable runnable) {
        Promise promise = new Promise(this, this.backgroundQueue);
        promise.execute(new RunAndResolve(runnable, promise));
        return promise;
    }

    public void shutdown() {
        // Cancelling first makes any task still running ignore its own resolve.
        for (Promise promise : (List<Promise>) this.pending) {
            promise.cancel();
        }
        this.pending.clear();
        this.mainQueue.cancel();
        this.backgroundQueue.cancel();
    }

    public TaskQueue currentQueue() {
        // Chooses by calling thread: the main thread gets the main queue, and every other thread,
        // including the pool's looper threads, gets the background queue.
        return Looper.myLooper() == Looper.getMainLooper() ? this.mainQueue : this.backgroundQueue;
    }

    public Promise completed(Object obj) {
        Promise promise = new Promise(this, this.backgroundQueue);
        // The value is stored without calling resolve, so this promise stays in pending. With a
        // null obj no value is present, and later listeners are queued instead of run.
        promise.setValue(obj);
        return promise;
    }

    void register(Promise promise) {
        this.pending.add(promise);
    }

    public Promise chain(Promise promise) {
        Promise result = new Promise(this, currentQueue());
        // The listener on the source is attached only when the current queue runs ChainTask, not
        // during this call.
        result.execute(new ChainTask(promise, result));
        return result;
    }

    public Promise runOnMain(Runnable runnable) {
        Promise promise = new Promise(this, this.mainQueue);
        promise.execute(new RunAndResolveAsync(runnable, promise));
        return promise;
    }

    void unregister(Promise promise) {
        this.pending.remove(promise);
    }
}
