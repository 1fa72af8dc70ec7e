package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/**
 * Receives the bound service and starts the stored item through the activity. The argument must be
 * a PlaybackService, or the cast throws.
 */
public final class PlaybackStartConsumer implements Consumer {
    public final VideoActivity activity;
    public final PlaybackItem item;

    public PlaybackStartConsumer(VideoActivity activity, PlaybackItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void accept(Object s) {
        activity.playAndUpdate(item, (PlaybackService) s);
    }
}
