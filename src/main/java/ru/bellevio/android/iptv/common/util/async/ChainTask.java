/*
 * Scheduler.chain queues this task, so the source is hooked up from the target's queue. The target
 * then resolves with the source's value.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class ChainTask implements Runnable {
    public final Promise source;
    public final Promise target;

    public ChainTask(Promise source, Promise target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void run() {
        source.addListener(new ResolveConsumer(target));
    }
}
