/*
 * Shared, stateless Handler callback that runs the Runnable stored in each message's obj.
 * Returning true stops the Handler's own handleMessage from running.
 */
package ru.bellevio.android.iptv.common.util.async;

import android.os.Handler;
import android.os.Message;

public final class MessageRunnableHandler implements Handler.Callback {
    public static final MessageRunnableHandler INSTANCE = new MessageRunnableHandler();

    private MessageRunnableHandler() {
    }

    @Override
    public final boolean handleMessage(Message message) {
        ((Runnable) message.obj).run();
        return true;
    }
}
