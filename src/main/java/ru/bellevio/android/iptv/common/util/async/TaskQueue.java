/*
 * Where promise work runs: submit queues a task, and cancel drops the tasks still pending.
 */
package ru.bellevio.android.iptv.common.util.async;

public interface TaskQueue {
    void cancel();

    void submit(Runnable runnable);
}
