/*
 * Reverses the call direction: the received PlaybackService is passed into the held activity's
 * attachInetService, and no method of the service is called here.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Calls {@link VideoActivity#attachInetService}. */
public final class AttachInetServiceConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public AttachInetServiceConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService s) {
        activity.attachInetService(s);
    }
}
