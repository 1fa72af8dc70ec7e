/*
 * Acts on the result of a cast device step: success runs the listener, and failure makes the
 * listener's service report Error and then Stopped to its state listeners.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.event.PlayerEvent;

public final class CastDeviceConsumer implements Consumer<Boolean> {
    public final PlaybackService.CastDeviceListener listener;

    public CastDeviceConsumer(PlaybackService.CastDeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(Boolean success) {
        // The Boolean is unboxed here, so a null result throws NullPointerException instead of
        // taking either branch.
        if (success) {
            listener.run();
        } else {
            PlaybackService service = listener.service;
            // Error goes out before Stopped, so listeners see the failure before the stop.
            service.stateListeners.dispatch(PlayerEvent.Error);
            service.stateListeners.dispatch(PlayerEvent.Stopped);
        }
    }
}
