package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class PlaybackServiceBooleanConsumer implements Consumer {
    public final PlaybackService playbackService;
    public final PlaybackServiceState.StreamSettings.DecoderMode channelEntry;
    public PlaybackServiceBooleanConsumer(PlaybackService playbackService, PlaybackServiceState.StreamSettings.DecoderMode decoder) {
        this.playbackService = playbackService;
        channelEntry = decoder;
    }

    @Override
    public final void accept(Object obj) {
        // The consumer is raw, so the argument must be a Boolean; it is passed with the decoder
        // mode fixed at construction.
        playbackService.toggleCodec(channelEntry, (Boolean)obj);
    }
}
