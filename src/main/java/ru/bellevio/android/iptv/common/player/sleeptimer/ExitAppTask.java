/*
 * When run, cancels the sleep timer and then ends the whole process with System.exit and status
 * zero.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import androidx.annotation.NonNull;

public final class ExitAppTask implements Runnable
{
	@NonNull
	public final SleepTimer timer;

	public ExitAppTask(@NonNull SleepTimer timer)
	{
		this.timer = timer;
	}

	@Override
	public final void run()
	{
		timer.cancel();
		System.exit(0);
	}
}
