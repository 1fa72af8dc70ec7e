/*
 * Given the PlaybackController, either keeps playback going in the background or stops or restarts
 * it, based on the background-play preference, picture-in-picture state and whether the host is
 * finishing. Nothing happens while a Chromecast session is connected. Keeping playback sets the
 * service's keepAlive flag and requests a notification update.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppUtils;

public final class ModeChangeConsumer implements Consumer {

    public final PlaybackService.ScreenReceiver screenReceiver;

    public final PlayerHost playerHost;

    public ModeChangeConsumer(PlaybackService.ScreenReceiver screenReceiver, PlayerHost playerHost) {
        this.screenReceiver = screenReceiver;
        this.playerHost = playerHost;
    }

    @Override
    public final void accept(Object obj) {
        PlaybackService.ScreenReceiver screenReceiver = this.screenReceiver;
        PlayerHost playerHost = this.playerHost;
        PlaybackController playbackController = (PlaybackController) obj;
        AppPreferences.BackgroundPlayType audioOnly = AppPreferences.BackgroundPlayType.AUDIO_ONLY;
        if (!ChromecastService.getInstance(screenReceiver.service).isConnected()) {
            AppPreferences appPreferences = AppPreferences.getInstance(screenReceiver.service);
            AppPreferences.BackgroundPlayType playType = appPreferences.getBackgroundPlayType();
            // Decide whether playback continues in the background
            if (AppUtils.isPipEnabled(screenReceiver.service) ? playType == audioOnly || playerHost.isInPictureInPictureMode() : playType != AppPreferences.BackgroundPlayType.DISABLED) {
                screenReceiver.service.keepAlive.set(true);
                // Only AUDIO_ONLY switches the controller to background playback; other continuing
                // types leave it as it is.
                if (playType == audioOnly) {
                    playbackController.startBackground();
                }
                screenReceiver.service.notifier.requestUpdate();
            } else {
                // A finishing host stops playback and drops the start parameters; a host that is
                // not finishing gets the player restarted instead.
                if (playerHost.isFinishing()) {
                    playbackController.stop();
                    screenReceiver.service.clearStartParams();
                } else {
                    screenReceiver.service.restartPlayer();
                }
            }
        }
    }
}
