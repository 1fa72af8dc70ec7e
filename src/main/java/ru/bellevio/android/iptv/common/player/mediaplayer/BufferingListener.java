/*
 * Receives MediaPlayer buffering percentage updates and discards them; the private constructor
 * leaves INSTANCE as the single stateless listener.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

public final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener
{
	@NonNull
	public static final BufferingListener INSTANCE = new BufferingListener();

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// buffering progress is ignored
	}

	private BufferingListener()
	{

	}
}
