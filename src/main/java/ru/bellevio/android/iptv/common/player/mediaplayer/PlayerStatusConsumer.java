/*
 * Passes each accepted player host to the engine's bindSurface, so code that supplies hosts can
 * trigger surface binding.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class PlayerStatusConsumer implements Consumer<PlayerHost>
{
	public final MediaPlayerEngine presenter;

	public PlayerStatusConsumer(MediaPlayerEngine presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void accept(PlayerHost playerHost)
	{
		presenter.bindSurface(playerHost);
	}
}
