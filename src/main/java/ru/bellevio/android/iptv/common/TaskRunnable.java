/*
 * Calls loadPlaylist on the captured manager for the captured playback item when run, for whatever
 * executor or thread it is posted to.
 */
package ru.bellevio.android.iptv.common;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class TaskRunnable implements Runnable {
    public final PlaybackManager owner;

    public final PlaybackItem session;

    public TaskRunnable(PlaybackManager owner, PlaybackItem session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void run() {
        owner.loadPlaylist(session);
    }
}
