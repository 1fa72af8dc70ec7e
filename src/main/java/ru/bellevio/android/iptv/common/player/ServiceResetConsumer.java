/*
 * Consumer that, given a PlayerHost, resets the player of the service that the captured screen
 * receiver belongs to; PlaybackStateConsumer hands it to withActivityOnUi.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class ServiceResetConsumer implements Consumer {

    public final PlaybackService.ScreenReceiver screenReceiver;

    public ServiceResetConsumer(PlaybackService.ScreenReceiver screenReceiver) {
        this.screenReceiver = screenReceiver;
    }

    @Override
    public final void accept(Object obj) {
        PlaybackService.ScreenReceiver screenReceiver = this.screenReceiver;
        PlayerHost playerHost = (PlayerHost) obj;
        screenReceiver.service.player.reset();
    }
}
