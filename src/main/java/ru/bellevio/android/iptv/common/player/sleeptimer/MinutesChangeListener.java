/*
 * Passes minutes-picker changes to setMinutes, which multiplies the picker index by five, so index
 * 3 is stored as 15 minutes.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import ru.bellevio.android.iptv.common.widget.NumberPicker;

public final class MinutesChangeListener implements NumberPicker.OnValueChangeListener
{
	public final SleepTimerDialog dialog;

	public MinutesChangeListener(SleepTimerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		dialog.setMinutes(picker, oldVal, newVal);
	}
}
