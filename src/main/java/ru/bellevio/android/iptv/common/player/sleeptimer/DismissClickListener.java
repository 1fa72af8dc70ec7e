/*
 * Cancel-button action: closes the sleep timer dialog without needing saved state, then cancels
 * the shared sleep timer.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.view.View;

import androidx.annotation.NonNull;

public final class DismissClickListener implements View.OnClickListener
{
	@NonNull
	public final SleepTimerDialog dialog;

	public DismissClickListener(@NonNull SleepTimerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		dialog.dismissAllowingStateLoss();
		SleepTimer.INSTANCE.cancel();
	}
}
