/*
 * Runnable that calls bindSession on the given CastPlayer, so the player can post the bind to the
 * main thread.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

public final class BindSessionAction implements Runnable {
    public final CastPlayer player;

    public BindSessionAction(CastPlayer castPlayer) {
        this.player = castPlayer;
    }

    @Override
    public final void run() {
        this.player.bindSession();
    }
}
