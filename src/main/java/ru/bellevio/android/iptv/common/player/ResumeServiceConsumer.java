/*
 * Hands the received PlaybackService to the held activity's resumeWithService, so the activity is
 * called and the service is only the argument.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Calls {@link VideoActivity#resumeWithService}. */
public final class ResumeServiceConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public ResumeServiceConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService s) {
        activity.resumeWithService(s);
    }
}
