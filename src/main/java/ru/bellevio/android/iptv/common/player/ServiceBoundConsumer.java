/*
 * Passes the received PlaybackService to the held activity's onServiceBound, so a bind callback
 * can be expressed as a Consumer of the service.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Consumer that calls {@link VideoActivity#onServiceBound}. */
public final class ServiceBoundConsumer implements Consumer<PlaybackService> {

    public final VideoActivity activity;

    public ServiceBoundConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService s) {
        activity.onServiceBound(s);
    }
}
