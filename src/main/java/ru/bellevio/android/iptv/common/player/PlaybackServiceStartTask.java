/*
 * Runnable that hands the start parameters captured at construction to the playback service's
 * setStartParams. They are applied when the task runs, not when it is built.
 */
package ru.bellevio.android.iptv.common.player;

public final class PlaybackServiceStartTask implements Runnable {
    public final PlaybackService playbackService;
    public final ru.bellevio.android.iptv.common.player.PlayerStartParams startParams;

    public PlaybackServiceStartTask(PlaybackService playbackService, ru.bellevio.android.iptv.common.player.PlayerStartParams params) {
        this.playbackService = playbackService;
        startParams = params;
    }

    @Override
    public final void run() {
        playbackService.setStartParams(startParams);
    }
}
