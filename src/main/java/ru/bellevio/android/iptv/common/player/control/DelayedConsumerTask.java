/*
 * Runnable that passes its consumer to messenger.runAfterDelay; PlayerMessenger.postDelayed wraps
 * delayed player work in it as the message object that MessageRunner later runs.
 */
package ru.bellevio.android.iptv.common.player.control;

import androidx.core.util.Consumer;

public final class DelayedConsumerTask implements Runnable {
    public final PlayerMessenger messenger;
    public final Consumer consumer;

    public DelayedConsumerTask(PlayerMessenger messenger, Consumer consumer) {
        this.messenger = messenger;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        this.messenger.runAfterDelay(consumer);
    }
}
