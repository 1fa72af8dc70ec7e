package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class MediaControllerServiceStateConsumer implements Consumer {
    public final MediaControllerView controllerView;

    public MediaControllerServiceStateConsumer(MediaControllerView mediaControllerView) {
        controllerView = mediaControllerView;
    }

    @Override
    public final void accept(Object obj) {
        // The argument must be a PlaybackController.TrackSelection; it goes through the static
        // updateTracks helper.
        MediaControllerView.updateTracks(controllerView, (PlaybackController.TrackSelection)obj);
    }
}
