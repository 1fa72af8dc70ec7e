/*
 * Tells a VisualStartConsumer that visual output has started whenever a player host is accepted;
 * the host argument itself is ignored.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

public final class PlayerStateConsumer implements Consumer<PlayerHost>
{
	@NonNull
	public final MediaPlayerEngine.VisualStartConsumer listener;

	public PlayerStateConsumer(@NonNull MediaPlayerEngine.VisualStartConsumer listener)
	{
		this.listener = listener;
	}

	@Override
	public final void accept(PlayerHost playerHost)
	{
		listener.notifyVisualStarted();
	}
}
