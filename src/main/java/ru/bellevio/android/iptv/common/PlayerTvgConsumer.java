/*
 * Receives a looked-up current program and hands it with the captured playback item to the
 * manager's setCurrentProgram.
 */
package ru.bellevio.android.iptv.common;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

public final class PlayerTvgConsumer implements Consumer {
    public final PlaybackManager owner;
    public final PlaybackItem session;

    public PlayerTvgConsumer(PlaybackManager owner, PlaybackItem session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void accept(Object value) {
        // A value of another type throws ClassCastException, while null passes the cast.
        ChannelCurrentProgram channelCurrentProgram = (ChannelCurrentProgram)value;
        owner.setCurrentProgram(session, channelCurrentProgram);
    }
}
