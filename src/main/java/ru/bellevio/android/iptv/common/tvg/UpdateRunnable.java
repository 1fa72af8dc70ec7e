/*
 * Runnable that holds a channel array fixed at construction and passes that same array to
 * TvgSourceManager.setSources each time it runs.
 */
package ru.bellevio.android.iptv.common.tvg;

import tvg.lib.model.program.TvgChannel;

public final class UpdateRunnable implements Runnable {

    public final TvgSourceManager owner;
    public final TvgChannel[] channels;

    public UpdateRunnable(TvgSourceManager owner, TvgChannel[] channels) {
        this.owner = owner;
        this.channels = channels;
    }

    @Override
    public final void run() {
        owner.setSources(channels);
    }
}
