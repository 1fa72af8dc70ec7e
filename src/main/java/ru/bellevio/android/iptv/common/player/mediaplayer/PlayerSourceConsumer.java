/*
 * Calls the engine's clearSubtitles with each accepted player host; only the engine reference set
 * at construction is held.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class PlayerSourceConsumer implements Consumer<PlayerHost>
{
	@NonNull
	public final MediaPlayerEngine presenter;

	public PlayerSourceConsumer(@NonNull MediaPlayerEngine presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void accept(PlayerHost playerHost)
	{
		presenter.clearSubtitles(playerHost);
	}
}
