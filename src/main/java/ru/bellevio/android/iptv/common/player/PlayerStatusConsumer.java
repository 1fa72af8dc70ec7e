/*
 * Delivers each TrackEntry it receives to the held activity's onPlayerStatus, so a producer of
 * track entries can feed the activity through the Consumer interface.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackController.TrackEntry;

/**
 * Consumer that calls {@link VideoActivity#onPlayerStatus}.
 */
public final class PlayerStatusConsumer implements Consumer<TrackEntry> {
    public final VideoActivity activity;

    public PlayerStatusConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(TrackEntry e) {
        activity.onPlayerStatus(e);
    }
}
