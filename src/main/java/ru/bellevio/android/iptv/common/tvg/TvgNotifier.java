package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;

import tvg.lib.data.store.TvgUpdates;

/**
 * Announces a committed guide import to the schedule screens, channel lists and the player.
 */
public final class TvgNotifier {

    private TvgNotifier() {
    }

    /** Every reader shows the current playlist's guide, so the playlist id needs no filter. */
    public static void notifyImported(Context context, long playlistId) {
        TvgUpdates.notifyUpdated();
    }
}
