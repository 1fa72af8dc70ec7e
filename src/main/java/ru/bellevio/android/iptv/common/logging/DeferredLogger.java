package ru.bellevio.android.iptv.common.logging;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Collects log and event operations in a FIFO queue, in the order they were queued, and passes
 * them on to AppLogger.
 */
public class DeferredLogger {

    private final LinkedBlockingQueue<Runnable> pending;

    private static DeferredLogger instance;
    private  Object lock;

    private DeferredLogger() {
        pending = new LinkedBlockingQueue<>();
        lock = new Object();
    }

    public static synchronized DeferredLogger getInstance() {
        if (instance == null)
            instance = new DeferredLogger();
        return instance;
    }

    public void queueLog(final String message, final String fileName, final String method, final int line) {
        Runnable op = new Runnable() {
            @Override
            public void run() {
                AppLogger.getInstance().logMessage(fileName, method + ":" + line + " " + message);
            }
        };
        // Adds happen under the same lock, so operations queued from different threads keep a
        // single order.
        synchronized(lock) {
            pending.add(op);
        }
        flush();
    }

    public void queueEvent(final String name) {
        Runnable op = new Runnable() {
            @Override
            public void run() {
                AppLogger.getInstance().logEvent(name);
            }
        };
        synchronized(lock) {
            pending.add(op);
        }
        flush();
    }

    /**
     * Runs the queued operations in order, so the queue does not grow.
     */
    private void flush() {
        synchronized (lock) {
            Runnable op;
            while ((op = pending.poll()) != null)
                op.run();
        }
    }
}
