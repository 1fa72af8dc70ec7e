/*
 * Runnable that calls the service's startWith with the decoder mode, autostart flag and start
 * parameters fixed at construction. Capturing them lets the start call happen whenever the task is
 * run, with the same arguments each time.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public final class PlaybackStartTask implements Runnable {
    public final PlaybackService playbackService;
    public final StreamSettings.DecoderMode channelEntry;
    public final boolean autoStart;
    public final ru.bellevio.android.iptv.common.player.PlayerStartParams startParams;
    public PlaybackStartTask(PlaybackService playbackService, StreamSettings.DecoderMode decoder, boolean autostart, ru.bellevio.android.iptv.common.player.PlayerStartParams params) {
        this.playbackService = playbackService;
        channelEntry = decoder;
        autoStart = autostart;
        startParams = params;
    }

    @Override
    public final void run() {
        playbackService.startWith(channelEntry, autoStart, startParams);
    }
}
