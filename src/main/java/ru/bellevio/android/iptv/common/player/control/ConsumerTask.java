/*
 * Runnable that passes its consumer to messenger.runOnPlayer; PlayerMessenger wraps queued player
 * work in it as the Handler message object that MessageRunner runs.
 */
package ru.bellevio.android.iptv.common.player.control;

import androidx.core.util.Consumer;

public final class ConsumerTask implements Runnable {
    public final PlayerMessenger messenger;
    public final Consumer consumer;

    public ConsumerTask(PlayerMessenger messenger, Consumer consumer) {
        this.messenger = messenger;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        this.messenger.runOnPlayer(consumer);
    }
}
