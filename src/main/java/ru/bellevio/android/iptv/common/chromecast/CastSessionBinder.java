package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.b_2;
import com.google.android.gms.cast.framework.c_2;
import com.google.android.gms.cast.framework.h;
import com.google.android.gms.cast.framework.media.d_2;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/**
 * Binds to current cast session.
 */
public class CastSessionBinder extends ChromecastSessionCallback {

    private final android.content.Context context;
    /**
     * True while sessionListener is attached. It stops a second attach and makes detach a no-op
     * when nothing was attached.
     */
    private boolean connected;
    private final Consumer consumer;
    private final d_2.a sessionListener = new d_2.a() {
        @Override
        public void b() {
            notifyPlayer();
        }
    };

    CastSessionBinder(Context context, Consumer consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    /**
     * Does nothing while no playback service is held, so the consumer is not called then.
     */
    private void notifyPlayer() {
        PlaybackService service = PlaybackServiceHolder.getService();
        if (service == null)
            return;

        PlaybackItem item = ChromecastService.getInstance(service).restoreState(service.getCurrentSource()).playbackItem;
        consumer.accept(item);
    }

    private void detach() {
        if (!connected)
            return;

        c_2 castContext = b_2.e(context).c().c();
        if (castContext != null) {
            d_2 mediaClient = castContext.s();
            if (mediaClient != null) {
                mediaClient.K(sessionListener);
                // Stays true when no cast context or media client is found, so a later detach
                // tries again.
                connected = false;
            }
        }

        // Sent on every detach from a connected state, even when no media client was found, so the
        // view hides the bar.
        consumer.accept(null);
    }

    @Override
    protected void onSessionStarted(h session) {
        c_2 castContext = b_2.e(context).c().c();
        if (castContext != null) {
            d_2 mediaClient = castContext.s();
            if (mediaClient != null) {
                if (!connected) {
                    mediaClient.B(sessionListener);
                    connected = true;
                }

                // Runs on every session start, including repeats, so the consumer gets the current
                // item again.
                notifyPlayer();
            }
        }
    }

    @Override
    protected void onSessionEnded() {
        detach();
    }

    public void release() {
        detach();
    }
}
