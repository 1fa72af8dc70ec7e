/*
 * Adapts a PlaybackListener to a Consumer of PlaybackController: each accepted controller is
 * handed to the listener's onAudioTrackSelected, so code that emits controllers can drive that
 * callback.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackController;

public final class PlayerListenerConsumer implements Consumer<PlaybackController>
{
	@NonNull
	public final MediaPlayerEngine.PlaybackListener listener;

	public PlayerListenerConsumer(@NonNull MediaPlayerEngine.PlaybackListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void accept(PlaybackController controller)
	{
		listener.onAudioTrackSelected(controller);
	}
}
