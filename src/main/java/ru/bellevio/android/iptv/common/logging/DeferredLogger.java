package ru.bellevio.android.iptv.common.logging;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Collects log and event operations in an unbounded FIFO queue, in the order they were queued.
 */
public class DeferredLogger {

    private final LinkedBlockingQueue<Runnable> pending;

    private static DeferredLogger instance;
    private  Object lock;

    private DeferredLogger() {
        pending = new LinkedBlockingQueue<>();
        lock = new Object();
    }

    public static DeferredLogger getInstance() {
        if (instance == null)
            instance = new DeferredLogger();
        return instance;
    }

    public void queueLog(String message, String fileName, String method, int line) {
        Runnable op = new Runnable() {
            @Override
            public void run() {
            }
        };
        // Adds happen under the same lock, so operations queued from different threads keep a
        // single order.
        synchronized(lock) {
            pending.add(op);
        }
    }

    public void queueEvent(String name) {
        Runnable op = new Runnable() {
            @Override
            public void run() {
            }
        };
        synchronized(lock) {
            pending.add(op);
        }
    }
}
