package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** The activity is destroyed: the service lets go of it and stops sending it events. */
public final class ServiceDisconnectConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public ServiceDisconnectConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService service) {
        service.removeListener(activity);
        service.onActivityDestroy(activity);
    }
}
