/*
 * Given the PlaybackController, updates the service's player state and schedules a player reset
 * through the activity. Unless a Chromecast session is connected, it then either ends a background
 * keep-alive, pausing and clearing start parameters for AUDIO_ONLY, or applies the stored start
 * parameters.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public final class PlaybackStateConsumer implements Consumer {

    public final PlaybackService.ScreenReceiver screenReceiver;

    public PlaybackStateConsumer(PlaybackService.ScreenReceiver screenReceiver) {
        this.screenReceiver = screenReceiver;
    }

    @Override
    public final void accept(Object obj) {
        PlaybackService.ScreenReceiver screenReceiver = this.screenReceiver;
        PlaybackController playbackController = (PlaybackController) obj;
        screenReceiver.service.player.updateState();
        // Posted before a restart, so the surface the new player waits for is the last one asked for.
        screenReceiver.service.withActivityOnUi(new ServiceResetConsumer(screenReceiver));
        if (!ChromecastService.getInstance(screenReceiver.service).isConnected()) {
            // Clearing keepAlive here means a later call applies start parameters instead, unless
            // keepAlive is set again in between.
            if (screenReceiver.service.keepAlive.get()) {
                screenReceiver.service.keepAlive.set(false);
                if (AppPreferences.getInstance(screenReceiver.service).getBackgroundPlayType() == AppPreferences.BackgroundPlayType.AUDIO_ONLY) {
                    playbackController.pause();
                    screenReceiver.service.clearStartParams();
                }
                screenReceiver.service.notifier.requestUpdate();
            } else {
                screenReceiver.service.applyStartParams();
            }
        }
    }
}
