package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

import ru.bellevio.android.iptv.common.util.async.Promise;

/** Selects the subtitle track of the entry; the promise tells whether the player took it. */
public final class SourceStatusMapper implements Function<PlaybackController.TrackEntry, Promise> {
    public final PlaybackController controller;

    public SourceStatusMapper(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public Promise apply(PlaybackController.TrackEntry entry) {
        return controller.selectSubtitleTrack(entry.selection.selected, entry.index);
    }
}
