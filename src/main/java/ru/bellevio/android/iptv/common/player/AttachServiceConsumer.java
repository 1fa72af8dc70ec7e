/*
 * Passes the received PlaybackService to the held activity's attachService, so the activity is
 * called and the service is only the argument.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Calls {@link VideoActivity#attachService}. */
public final class AttachServiceConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public AttachServiceConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService s) {
        activity.attachService(s);
    }
}
