/*
 * Runnable that finds the Chromecast remote media client through the callback's own service and
 * removes that callback from the client's media queue callbacks.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public final class ChromecastDisconnectTask implements Runnable {
    public final PlaybackService.CastMediaCallback serviceListener;
    public ChromecastDisconnectTask(PlaybackService.CastMediaCallback callback) {
        serviceListener = callback;
    }

    @Override
    public final void run() {
        com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient =
                ChromecastService.getInstance(serviceListener.service).getRemoteMediaClient();
        // When no remote media client is available, the task does nothing.
        if (remoteMediaClient != null) {
            remoteMediaClient.getMediaQueue().unregisterCallback(serviceListener);
        }
    }
}
