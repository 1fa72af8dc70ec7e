/*
 * Forwards MediaPlayer's end-of-playback callback to the engine's onPlaybackCompleted, passing
 * along the player instance that fired it.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

public final class CompletionListener implements MediaPlayer.OnCompletionListener
{
	@NonNull
	public final MediaPlayerEngine presenter;

	public CompletionListener(@NonNull MediaPlayerEngine presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		presenter.onPlaybackCompleted(mp);
	}
}
