/*
 * Wraps one VideoActivity so that, when handed a PlaybackService, it calls that service's
 * onActivityPause with this activity, which is fixed at construction.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Consumer that calls {@link PlaybackService#onActivityPause} */
public final class ActivityPauseConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public ActivityPauseConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService s) {
        s.onActivityPause(activity);
    }
}
