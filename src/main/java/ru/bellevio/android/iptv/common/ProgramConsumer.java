/*
 * Receives a current program and passes it, with the captured item, to updateCurrentProgram on the
 * object PlaylistUpdateListener.access returns for the owner.
 */
package ru.bellevio.android.iptv.common;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

public final class ProgramConsumer implements Consumer {
    public final PlaybackManager.PlaylistUpdateListener owner;
    public final PlaybackItem session;

    public ProgramConsumer(PlaybackManager.PlaylistUpdateListener owner, PlaybackItem session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void accept(Object value) {
        ChannelCurrentProgram channelCurrentProgram = (ChannelCurrentProgram)value;
        // The program comes first and the item second here, the reverse of PlayerTvgConsumer's
        // call.
        PlaybackManager.PlaylistUpdateListener.access(owner).updateCurrentProgram(channelCurrentProgram, session);
    }
}
