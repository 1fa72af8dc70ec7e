/*
 * Relays each TvgUpdates notification to the source manager by calling its refresh method, with no
 * filtering of any kind.
 */
package ru.bellevio.android.iptv.common.tvg;

import tvg.lib.data.store.TvgUpdates;

public final class UpdateListener implements TvgUpdates.Listener {

    public final TvgSourceManager sourceManager;

    public UpdateListener(TvgSourceManager sourceManager) {
        this.sourceManager = sourceManager;
    }

    @Override
    public final void onUpdate() {
        sourceManager.refresh();
    }
}
