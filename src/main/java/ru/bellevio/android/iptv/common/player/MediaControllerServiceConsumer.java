package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Hands the delivered service to attachServiceWithProgress; MediaControllerServiceUpdateConsumer
 * calls plain attachService instead.
 */
public final class MediaControllerServiceConsumer implements Consumer<PlaybackService> {

    public final MediaControllerView controllerView;

    public MediaControllerServiceConsumer(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void accept(PlaybackService obj) {
        controllerView.attachServiceWithProgress(obj);
    }
}
