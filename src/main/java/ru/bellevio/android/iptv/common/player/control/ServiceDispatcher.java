/*
 * Holds a service promise and forwards consumers and runnables to its thenAcceptOn and thenRunOn;
 * only the first constructor argument is kept.
 */
package ru.bellevio.android.iptv.common.player.control;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.util.async.Promise;

public class ServiceDispatcher {
    protected final Promise service;

    public ServiceDispatcher(Promise holder, Promise serviceLive) {
        this.service = holder;
    }

    public void observe(Consumer consumer) {
        this.service.thenAcceptOn(consumer);
    }

    public void runWhenReady(Runnable r) {
        this.service.thenRunOn(r);
    }
}
