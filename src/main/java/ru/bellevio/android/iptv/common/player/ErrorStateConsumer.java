/*
 * Forwards the received Boolean unchanged to the held activity's onErrorState, so changes to the
 * error state can be delivered as a Consumer.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Calls {@link VideoActivity#onErrorState}. */
public final class ErrorStateConsumer implements Consumer<Boolean> {
    public final VideoActivity activity;

    public ErrorStateConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Boolean error) {
        activity.onErrorState(error);
    }
}
