/*
 * When run, passes the raw, untyped consumer to the service's withActivity, which decides what
 * that consumer receives.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class WithActivityRunnable implements Runnable {

    public final PlaybackService service;
    public final Consumer consumer;

    public WithActivityRunnable(PlaybackService service, Consumer consumer) {
        this.service = service;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        service.withActivity(consumer);
    }
}
