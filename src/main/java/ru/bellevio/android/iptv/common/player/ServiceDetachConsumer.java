package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** The controller fragment is destroyed: it stops listening to the service's events. */
public final class ServiceDetachConsumer implements Consumer<PlaybackService> {
    public final MediaControllerFragment fragment;

    public ServiceDetachConsumer(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(PlaybackService service) {
        service.removeListener(fragment);
    }
}
