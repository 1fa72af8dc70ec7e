/*
 * Background task queue backed by a fixed pool of two threads with an unbounded backlog, so tasks
 * beyond two wait in order instead of being rejected. It keeps every Future so that cancel can
 * interrupt running tasks and drop waiting ones.
 */
package ru.bellevio.android.iptv.common.util.async;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ThreadPoolQueue implements TaskQueue {
    private ExecutorService executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new HandlerThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    private List futures = new CopyOnWriteArrayList();

    // Runs each task on its own looper thread
    private static class HandlerThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Each pool thread is a HandlerThread named CompletableFuture plus a counter that
            // starts at 1. The pool's worker is posted to the thread's own looper, so tasks run on
            // a thread that has a Looper.
            return new HandlerThread(new StringBuilder("CompletableFuture").append(this.counter.getAndIncrement()).toString()) {
                @Override
                protected void onLooperPrepared() {
                    new Handler(getLooper()).post(runnable);
                }
            };
        }
    }

    @Override
    public void cancel() {
        // cancel(true) also interrupts tasks already running. The list grows with each submit and
        // is emptied only here.
        for (final Future future : (List<Future>) this.futures) {
            future.cancel(true);
        }
        this.futures.clear();
    }

    @Override
    public void submit(Runnable runnable) {
        this.futures.add(this.executor.submit(runnable));
    }
}
