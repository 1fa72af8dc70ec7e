/*
 * Consumer that passes a delivered PlaybackService to the activity's loadIcon. Other argument
 * types fail the cast.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class VideoActivityServiceConsumer implements Consumer {
    public final VideoActivity activity;
    public VideoActivityServiceConsumer(VideoActivity videoActivity) {
        activity = videoActivity;
    }

    @Override
    public final void accept(Object obj) {
        activity.loadIcon((PlaybackService)obj);
    }
}
