/*
 * Wraps an engine PlayerTask so it can be handed to APIs taking a Runnable; run simply calls
 * execute.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.annotation.NonNull;

public final class PlayerTaskRunnable implements Runnable
{
	@NonNull
	public final MediaPlayerEngine.PlayerTask task;

	public PlayerTaskRunnable(@NonNull MediaPlayerEngine.PlayerTask task)
	{
		this.task = task;
	}

	@Override
	public final void run()
	{
		task.execute();
	}
}
