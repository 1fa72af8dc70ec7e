/*
 * Passes hours-picker changes to setHours, which stores the new value as the hour count used on
 * confirm.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import ru.bellevio.android.iptv.common.widget.NumberPicker;

public final class HoursChangeListener implements NumberPicker.OnValueChangeListener
{
	public final SleepTimerDialog dialog;

	public HoursChangeListener(SleepTimerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		dialog.setHours(picker, oldVal, newVal);
	}
}
