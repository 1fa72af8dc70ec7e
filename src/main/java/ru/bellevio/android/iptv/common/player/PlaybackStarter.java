package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Deferred task that rebuilds the current source as a catchup stream from the stored options and
 * prepares it. All state is read when the task runs, not when it is created.
 */
public final class PlaybackStarter implements Runnable {
    public final PlaybackService.PlaybackManagerImpl.ServiceBinding binding;
    public final CatchupOptions options;

    public PlaybackStarter(PlaybackService.PlaybackManagerImpl.ServiceBinding binding, CatchupOptions options) {
        this.binding = binding;
        this.options = options;
    }

    @Override
    public final void run() {
        PlaybackService.PlaybackManagerImpl.ServiceBinding binding = this.binding;
        CatchupOptions options = this.options;
        // The cast connection is checked at run time, so the stream builder gets the current
        // connection state.
        boolean isCastConnected =
                ChromecastService.getInstance(binding.outer.service).isConnected();
        PlaybackService service = binding.outer.service;
        service.prepareSource(CatchupHelper.buildCatchupStream(
                service.getCurrentSource(), options, 0, isCastConnected));
    }
}
