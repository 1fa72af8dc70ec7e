/*
 * Routes a click to the sleep timer dialog's onConfirm, which starts the timer from the chosen
 * delay and closes the dialog.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.view.View;

import androidx.annotation.NonNull;

public final class ConfirmClickListener implements View.OnClickListener
{
	@NonNull
	public final SleepTimerDialog dialog;

	public ConfirmClickListener(@NonNull SleepTimerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		dialog.onConfirm(view);
	}
}
