/*
 * Runnable that calls detachSession on the given CastPlayer. release posts it to the activity when
 * a session binding exists.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

public final class DetachSessionAction implements Runnable {
    public final CastPlayer player;

    public DetachSessionAction(CastPlayer castPlayer) {
        this.player = castPlayer;
    }

    @Override
    public final void run() {
        this.player.detachSession();
    }
}
