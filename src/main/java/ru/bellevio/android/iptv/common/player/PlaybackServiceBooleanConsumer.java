/*
 * Consumer that forwards a delivered Boolean to the service's toggleCodec along with the decoder
 * mode fixed at construction. Any other argument type fails the cast with ClassCastException.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public final class PlaybackServiceBooleanConsumer implements Consumer {
    public final PlaybackService playbackService;
    public final StreamSettings.DecoderMode channelEntry;
    public PlaybackServiceBooleanConsumer(PlaybackService playbackService, StreamSettings.DecoderMode decoder) {
        this.playbackService = playbackService;
        channelEntry = decoder;
    }

    @Override
    public final void accept(Object obj) {
        playbackService.toggleCodec(channelEntry, (Boolean)obj);
    }
}
