/*
 * Consumer that hands each delivered playback service to the controller view's
 * onServiceDisconnected. It keeps only the view reference.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Detaches the view from the delivered service; MediaControllerServiceUpdateConsumer attaches
 * it.
 */
public final class MediaControllerServiceConsumer implements Consumer<PlaybackService> {

    public final MediaControllerView controllerView;

    public MediaControllerServiceConsumer(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void accept(PlaybackService obj) {
        controllerView.onServiceDisconnected(obj);
    }
}
