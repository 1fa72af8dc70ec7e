/*
 * Hands each new value of the current channel holder to ProgressBinder.onStateChanged; values must
 * be PlaybackItem or null, and null is ignored there.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class PlayerStateObserver implements Observer {
    public final ProgressBinder manager;

    public PlayerStateObserver(ProgressBinder manager) {
        this.manager = manager;
    }

    @Override
    public final void onChanged(Object o) {
        manager.onStateChanged((PlaybackItem) o);
    }
}
