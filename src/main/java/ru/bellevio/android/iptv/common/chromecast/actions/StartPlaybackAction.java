/*
 * Runnable that starts casting with the given start parameters through CastPlayer.loadMedia.
 * startEngine posts it to the main thread after resetting progress.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import ru.bellevio.android.iptv.common.player.PlayerStartParams;

public final class StartPlaybackAction implements Runnable {
    public final CastPlayer player;
    public final PlayerStartParams params;

    public StartPlaybackAction(CastPlayer castPlayer, PlayerStartParams playerStartParams) {
        this.player = castPlayer;
        this.params = playerStartParams;
    }

    @Override
    public final void run() {
        this.player.loadMedia(this.params);
    }
}
