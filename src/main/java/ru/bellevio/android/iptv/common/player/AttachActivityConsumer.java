/*
 * Given a PlaybackService, first registers the held activity as a state listener and then attaches
 * it, so registration always comes before attachActivity for that service.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Consumer that calls {@link PlaybackService#addStateListener} and {@link PlaybackService#attachActivity}. */
public final class AttachActivityConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public AttachActivityConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService s) {
        s.addStateListener(activity);
        s.attachActivity(activity);
    }
}
