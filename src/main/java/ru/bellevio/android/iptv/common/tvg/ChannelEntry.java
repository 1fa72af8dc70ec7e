/*
 * Immutable pair made from one channel row: the guide ChannelItem and the playable stream Channel.
 * ChannelLoader builds it and AbstractProgramLoader reads it.
 */
package ru.bellevio.android.iptv.common.tvg;

import ru.bellevio.android.iptv.common.player.media.Channel;
import tvg.lib.model.channel.ChannelItem;

public class ChannelEntry {
    private final ChannelItem channel;
    private final Channel streamInfo;

    public ChannelEntry(ChannelItem channel, Channel streamInfo) {
        this.channel = channel;
        this.streamInfo = streamInfo;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    public Channel getStreamInfo() {
        return streamInfo;
    }
}
