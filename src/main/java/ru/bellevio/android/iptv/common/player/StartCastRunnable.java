/*
 * Captures a decoder mode and start parameters and, when run, passes both to the cast media
 * callback's startCastWithParams.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;

public final class StartCastRunnable implements Runnable {
    public final PlaybackService.CastMediaCallback callback;
    public final DecoderMode decoderMode;
    public final PlayerStartParams startParams;

    public StartCastRunnable(PlaybackService.CastMediaCallback callback, DecoderMode decoderMode,
                             PlayerStartParams startParams) {
        this.callback = callback;
        this.decoderMode = decoderMode;
        this.startParams = startParams;
    }

    @Override
    public void run() {
        // The mode and params come from construction, so a later run still uses the captured
        // values even if settings have changed since.
        callback.startCastWithParams(decoderMode, startParams);
    }
}
