/*
 * Passes a stored int to the host's fragment host, treated as a VideoActivity, as the volume level
 * to display on screen.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public final class ActivityPositionConsumer implements Consumer<PlayerHost>
{
	/**
	 * Volume level handed unchanged to showVolumeLevel on each accept call.
	 */
	public final int position;

	public ActivityPositionConsumer(int position)
	{
		this.position = position;
	}

	@Override
	public final void accept(PlayerHost host)
	{
		((VideoActivity)host.getFragmentHost()).showVolumeLevel(position);
	}
}
