package ru.bellevio.android.iptv.common.tvg;

import ru.bellevio.android.iptv.common.player.state.PlaybackChannel;
import tvg.lib.model.channel.ChannelItem;

/**
 * Pairs the channel description with the playback stream it was built from; ChannelLoader builds
 * both from one cursor row.
 */
public class ChannelEntry {
    private final ChannelItem channel;
    private final PlaybackChannel streamInfo;

    public ChannelEntry(ChannelItem channel, PlaybackChannel streamInfo) {
        this.channel = channel;
        this.streamInfo = streamInfo;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    public PlaybackChannel getStreamInfo() {
        return streamInfo;
    }
}
