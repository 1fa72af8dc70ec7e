/*
 * Wraps one VideoActivity so that, when handed a PlaybackService, it calls that service's
 * onActivityStop with this activity, which is fixed at construction.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Consumer that calls {@link PlaybackService#onActivityStop(VideoActivity)} */
public final class ActivityStopConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public ActivityStopConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService s) {
        s.onActivityStop(activity);
    }
}
