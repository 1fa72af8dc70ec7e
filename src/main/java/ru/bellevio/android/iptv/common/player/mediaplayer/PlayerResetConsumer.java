/*
 * On an accepted host, resets the engine's video size listener, registers the engine's surface
 * callback under its current subscription id, then zeroes that id on the engine.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

class PlayerResetConsumer implements Consumer<PlayerHost>
{
    final MediaPlayerEngine presenter;

    PlayerResetConsumer(MediaPlayerEngine presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void accept(PlayerHost host)
    {
        presenter.videoSizeListener.reset();

        host.addSurfaceCallback(presenter.subscriptionId, presenter.surfaceCallback);
        // Zeroed only after registration, so the call above still receives the old id.
        presenter.subscriptionId = 0;
    }
}
