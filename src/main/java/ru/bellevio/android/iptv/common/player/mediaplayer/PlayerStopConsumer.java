/*
 * Calls the engine's showSubtitles with each accepted player host, the opposite action to the
 * consumer that calls hideSubtitles.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class PlayerStopConsumer implements Consumer<PlayerHost>
{
	@NonNull
	public final MediaPlayerEngine presenter;

	public PlayerStopConsumer(@NonNull MediaPlayerEngine presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void accept(PlayerHost playerHost)
	{
		presenter.showSubtitles(playerHost);
	}
}
