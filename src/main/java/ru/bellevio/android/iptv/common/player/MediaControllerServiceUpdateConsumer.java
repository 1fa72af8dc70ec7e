/*
 * Consumer that passes a delivered service to the controller view's onServiceConnected. Because
 * Consumer is raw, a wrong argument only fails at the cast.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class MediaControllerServiceUpdateConsumer implements Consumer {
    public final MediaControllerView controllerView;

    public MediaControllerServiceUpdateConsumer(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void accept(Object obj) {
        // The argument must be a PlaybackService.
        controllerView.onServiceConnected((PlaybackService)obj);
    }
}
