/*
 * Consumer that receives a PlaybackController and passes it to a wrapped consumer only if the
 * player host captured at creation is still the service's current activity. Results that arrive
 * after the host has been replaced are dropped without any other effect.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class FilteredResultConsumer implements Consumer {

    public final PlaybackService.ScreenReceiver screenReceiver;

    public final PlayerHost playerHost;

    public final Consumer consumer;

    public FilteredResultConsumer(PlaybackService.ScreenReceiver screenReceiver, PlayerHost playerHost, Consumer consumer) {
        this.screenReceiver = screenReceiver;
        this.playerHost = playerHost;
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object obj) {
        PlaybackService.ScreenReceiver screenReceiver = this.screenReceiver;
        PlayerHost playerHost = this.playerHost;
        Consumer consumer = this.consumer;
        // The cast throws ClassCastException if anything other than a PlaybackController is
        // passed.
        PlaybackController playbackController = (PlaybackController) obj;
        // Only forward the result if the host is still the service's current activity
        if (playerHost == screenReceiver.service.activity) {
            consumer.accept(playbackController);
        }
    }
}
