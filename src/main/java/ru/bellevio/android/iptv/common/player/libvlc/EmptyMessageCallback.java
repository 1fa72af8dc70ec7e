/*
 * Returns false for every message, so the Handler falls back to its own handleMessage; posted
 * Runnables still run as usual.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.os.Handler;
import android.os.Message;

public final class EmptyMessageCallback implements Handler.Callback {

    public static final EmptyMessageCallback INSTANCE = new EmptyMessageCallback();

    private EmptyMessageCallback() {
    }

    @Override
    public final boolean handleMessage(Message message) {
        return false;
    }
}
