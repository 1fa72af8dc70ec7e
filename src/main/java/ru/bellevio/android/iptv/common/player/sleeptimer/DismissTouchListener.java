/*
 * Closes the sleep timer dialog on any touch that reaches the view it is attached to, and returns
 * true so the event is consumed there.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

public final class DismissTouchListener implements View.OnTouchListener
{
	@NonNull
	public final SleepTimerDialog dialog;

	public DismissTouchListener(@NonNull SleepTimerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		dialog.dismissAllowingStateLoss();
		return true;
	}
}
