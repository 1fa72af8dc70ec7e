package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppPreferences.BackgroundPlayType;

/**
 * Consumer that pauses playback when background play is disabled, unless a Chromecast session is
 * connected, the activity is in picture-in-picture mode or playback was stopped by the user.
 */
public final class AutoStopConsumer implements Consumer<PlaybackController> {
    public final PlaybackService.ScreenReceiver receiver;
    public final PlayerHost activity;

    public AutoStopConsumer(PlaybackService.ScreenReceiver receiver, PlayerHost activity) {
        this.receiver = receiver;
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackController pc) {
        // While a Chromecast session is connected, playback is never paused here, whatever the
        // background play preference says.
        if (!ChromecastService.getInstance(receiver.service).isConnected()) {
            BackgroundPlayType type = AppPreferences.getInstance(receiver.service).getBackgroundPlayType();
            if (type == BackgroundPlayType.DISABLED) {
                boolean isInPictureInPictureMode = activity.isInPictureInPictureMode();
                // Pauses only when background play is disabled, the activity is not in
                // picture-in-picture, and the user has not stopped playback.
                if (!isInPictureInPictureMode && !receiver.service.stoppedByUser) {
                    pc.pause();
                }
            }
        }
    }
}
