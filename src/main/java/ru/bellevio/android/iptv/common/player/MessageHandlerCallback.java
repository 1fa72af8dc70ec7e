/*
 * Sends each Handler message to the service's handleMessage and returns true, which tells Handler
 * the message is handled so its own handleMessage is skipped.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Handler;
import android.os.Message;

public final class MessageHandlerCallback implements Handler.Callback {

    public final PlaybackService service;

    public MessageHandlerCallback(PlaybackService s) {
        service = s;
    }

    @Override
    public boolean handleMessage(Message message) {
        service.handleMessage(message);
        return true;
    }
}
