package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class ServiceSubscriptionConsumer implements Consumer<PlaybackService> {
    public final ServiceSubscription serviceSubscription;

    public ServiceSubscriptionConsumer(ServiceSubscription serviceSubscription) {
        this.serviceSubscription = serviceSubscription;
    }

    @Override
    public void accept(PlaybackService playbackService) {
        // Calls the static resolveService with the held subscription and the service received
        // here.
        ServiceSubscription.resolveService(serviceSubscription, playbackService);
    }
}
