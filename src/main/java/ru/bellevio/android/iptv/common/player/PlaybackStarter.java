package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Deferred task that rebuilds the current source as a catchup stream from the stored options and
 * prepares it. All state is read when the task runs, not when it is created.
 */
public final class PlaybackStarter implements Runnable {
    public final PlaybackService service;
    public final CatchupOptions options;

    public PlaybackStarter(PlaybackService service, CatchupOptions options) {
        this.service = service;
        this.options = options;
    }

    @Override
    public final void run() {
        CatchupOptions options = this.options;
        // The cast connection is checked at run time, so the stream builder gets the current
        // connection state.
        boolean isCastConnected =
                ChromecastService.getInstance(service).isConnected();
        service.prepareSource(CatchupHelper.buildCatchupStream(
                service.getCurrentSource(), options, 0, isCastConnected));
    }
}
