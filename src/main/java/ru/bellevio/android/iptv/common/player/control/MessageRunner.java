/*
 * Shared Handler callback that runs each message's obj, which must be a Runnable, and returns true
 * so the Handler's own handleMessage is not called.
 */
package ru.bellevio.android.iptv.common.player.control;

import android.os.Handler;
import android.os.Message;

public final class MessageRunner implements Handler.Callback {
    public static final MessageRunner INSTANCE = new MessageRunner();

    private MessageRunner() {
    }

    @Override
    public final boolean handleMessage(Message message) {
        ((Runnable)message.obj).run();
        return true;
    }
}
