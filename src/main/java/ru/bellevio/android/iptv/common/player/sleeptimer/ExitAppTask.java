package ru.bellevio.android.iptv.common.player.sleeptimer;

import androidx.annotation.NonNull;

public final class ExitAppTask implements Runnable
{
	@NonNull
	public final SleepTimerHolder timer;

	public ExitAppTask(@NonNull SleepTimerHolder timer)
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
