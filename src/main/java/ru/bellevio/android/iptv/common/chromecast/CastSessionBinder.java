/*
 * Reports the item playing on the cast device to a consumer while a cast session lasts. When a
 * session starts, it registers a metadata callback on the session's media client and pushes the
 * current item. The connected flag keeps that callback from being registered more than once. Each
 * metadata update pushes the item again. When the session ends or release is called, detach
 * unregisters the callback and pushes null, so the consumer can read null as no cast media.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/**
 * Binds to current cast session.
 */
public class CastSessionBinder extends ChromecastSessionCallback {

    private final android.content.Context context;
    /**
     * True while sessionListener is registered on a media client. It stops a repeated
     * onSessionStarted from registering the callback twice.
     */
    private boolean connected;
    private final Consumer consumer;
    private final RemoteMediaClient.Callback sessionListener = new RemoteMediaClient.Callback() {
        @Override
        public void onMetadataUpdated() {
            notifyPlayer();
        }
    };

    CastSessionBinder(Context context, Consumer consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    /**
     * The item comes from ChromecastService.restoreState for the service's current source. Without
     * a running PlaybackService nothing is sent, so the consumer keeps its last value.
     */
    private void notifyPlayer() {
        PlaybackService service = PlaybackServiceHolder.getService();
        if (service == null)
            return;

        PlaybackItem item = ChromecastService.getInstance(service).restoreState(service.getCurrentSource()).stream;
        consumer.accept(item);
    }

    private void detach() {
        if (!connected)
            return;

        CastSession castContext = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        if (castContext != null) {
            RemoteMediaClient mediaClient = castContext.getRemoteMediaClient();
            if (mediaClient != null) {
                mediaClient.unregisterCallback(sessionListener);
                connected = false;
            }
        }

        // null is sent whenever connected was true on entry, even if no session or media client
        // was found to unregister from.
        consumer.accept(null);
    }

    @Override
    protected void onSessionStarted(Session session) {
        CastSession castContext = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        if (castContext != null) {
            RemoteMediaClient mediaClient = castContext.getRemoteMediaClient();
            if (mediaClient != null) {
                if (!connected) {
                    mediaClient.registerCallback(sessionListener);
                    connected = true;
                }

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
