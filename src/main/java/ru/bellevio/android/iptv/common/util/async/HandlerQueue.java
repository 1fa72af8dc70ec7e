/*
 * Task queue over an Android Handler. Each submitted runnable becomes a message with this queue's
 * what id and runs in order on the looper's thread. cancel removes only the messages that have not
 * run yet.
 */
package ru.bellevio.android.iptv.common.util.async;

import android.os.Handler;
import android.os.Looper;

public class HandlerQueue implements TaskQueue {
    private final Handler handler;
    private final int what;

    public HandlerQueue(Looper looper, int what) {
        this.handler = new Handler(looper, MessageRunnableHandler.INSTANCE);
        this.what = what;
    }

    @Override
    public void cancel() {
        this.handler.removeMessages(this.what);
    }

    @Override
    public void submit(Runnable runnable) {
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(this.what, runnable));
    }
}
