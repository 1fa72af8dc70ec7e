/*
 * Holds start parameters until a player host arrives, then calls the engine's attachParams with
 * both. Both references are fixed at construction, so every accept call reuses the same params.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;

public final class StartConsumer implements Consumer<PlayerHost>
{
	@NonNull
	public final MediaPlayerEngine presenter;

	@NonNull
	public final PlayerStartParams params;

	public StartConsumer(@NonNull MediaPlayerEngine presenter, @NonNull PlayerStartParams params)
	{
		this.presenter = presenter;
		this.params = params;
	}

	@Override
	public final void accept(PlayerHost host)
	{
		presenter.attachParams(params, host);
	}
}
