/*
 * Given a PlaybackController, resumes it only when it is paused and no Chromecast session is
 * connected for the screen receiver's service; otherwise it does nothing.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Consumer that resumes paused playback when no Chromecast session is connected.
 */
public final class AutoResumeConsumer implements Consumer<PlaybackController> {
    public final PlaybackService.ScreenReceiver receiver;

    public AutoResumeConsumer(PlaybackService.ScreenReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void accept(PlaybackController pc) {
        // The cast check runs first, so isPaused is never consulted while a session is connected.
        if (!ChromecastService.getInstance(receiver.service).isConnected() && pc.isPaused()) {
            pc.play();
        }
    }
}
