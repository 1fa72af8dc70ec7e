/*
 * Forwards MediaPlayer timed-text events to the engine's showTimedText, passing both the player
 * that raised the event and the received text.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.media.MediaPlayer;
import android.media.TimedText;

import androidx.annotation.NonNull;

public final class TimedTextListener implements MediaPlayer.OnTimedTextListener
{
	@NonNull
	public final MediaPlayerEngine presenter;

	public TimedTextListener(@NonNull MediaPlayerEngine presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void onTimedText(MediaPlayer mp, TimedText text)
	{
		presenter.showTimedText(mp, text);
	}
}
