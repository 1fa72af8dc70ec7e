/*
 * Shared Handler.Callback that runs the Runnable carried in each message's obj and reports every
 * message as handled. An obj that is not a Runnable makes the cast throw.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public final class RunnableMessageCallback implements Handler.Callback {

    public static final RunnableMessageCallback INSTANCE = new RunnableMessageCallback();

    private RunnableMessageCallback() {}

    @Override
    public final boolean handleMessage(Message m) {
        HandlerThread thread = TvgSourceManager.thread;
        ((Runnable)m.obj).run();
        return true;
    }
}
