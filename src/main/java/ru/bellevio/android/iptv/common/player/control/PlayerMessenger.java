/*
 * Queues and runs player actions on a given Looper. Each action is a Consumer that receives the
 * PlaybackController. Queued actions travel as Handler messages whose code is the PlayerCommand
 * ordinal and whose object is a ConsumerTask or DelayedConsumerTask; MessageRunner runs that
 * object, and it calls back into runOnPlayer or runAfterDelay. Posting a command first removes any
 * pending message of the same command, so at most one of each kind waits.
 */
package ru.bellevio.android.iptv.common.player.control;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackController;

public class PlayerMessenger implements MessageSink {
    private final PlaybackController player;

    private final Handler handler;

    public PlayerMessenger(PlaybackController player, Looper looper) {
        this.player = player;
        this.handler = new Handler(looper, MessageRunner.INSTANCE);
    }

    public void cancel(PlayerCommand command) {
        this.handler.removeMessages(command.ordinal());
    }

    /**
     * Removes pending messages of every command flagged cancelable, leaving the ACTIVITY_ commands
     * queued.
     */
    public void cancelAllCancelable() {
        PlayerCommand[] commands = PlayerCommand.values();
        int count = commands.length;

        for(int index = 0; index < count; ++index) {
            PlayerCommand command = commands[index];
            if (command.isCancelable()) {
                this.handler.removeMessages(command.ordinal());
            }
        }

    }

    public void runOnPlayer(Consumer consumer) {
        consumer.accept(this.player);
    }

    public void runAfterDelay(Consumer consumer) {
        consumer.accept(this.player);
    }

    public void executeOrPost(PlayerCommand command, Consumer consumer) {
        this.handler.removeMessages(command.ordinal());
        // Runs inline when the caller is already on the handler's looper, which skips a trip
        // through the queue; the removal above still drops a stale queued copy.
        if (Looper.myLooper() == this.handler.getLooper()) {
            consumer.accept(this.player);
        } else {
            this.handler.sendMessage(this.handler.obtainMessage(command.ordinal(), new ConsumerTask(this, consumer)));
        }

    }

    public void postDelayed(PlayerCommand command, Consumer commandConsumer, long millis) {
        this.handler.removeMessages(command.ordinal());
        this.handler.sendMessageDelayed(this.handler.obtainMessage(command.ordinal(), new DelayedConsumerTask(this, commandConsumer)), millis);
    }
}
