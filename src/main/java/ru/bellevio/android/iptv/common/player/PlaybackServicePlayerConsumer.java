/*
 * Consumer that passes the delivered PlaybackController to the service's switchSource together
 * with the decoder mode fixed at construction. The raw Consumer type leaves the argument unchecked
 * until the cast.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public final class PlaybackServicePlayerConsumer implements Consumer {
    public final PlaybackService playbackService;
    public final StreamSettings.DecoderMode channelEntry;
    public PlaybackServicePlayerConsumer(PlaybackService playbackService, StreamSettings.DecoderMode decoder) {
        this.playbackService = playbackService;
        channelEntry = decoder;
    }

    @Override
    public final void accept(Object obj) {
        playbackService.switchSource(channelEntry, (PlaybackController)obj);
    }
}
