/*
 * Builds a dialog with hour and minute pickers for choosing a sleep delay and starts the shared
 * SleepTimer when confirmed. onCreateDialog prefills the pickers from the running timer's
 * remaining time, then installs listeners that copy picker changes into the hours and minutes
 * fields. Confirm combines them into a minute count for SleepTimer.start, while cancel dismisses
 * and cancels the timer, and the key listener lets D-pad users select a picker before changing it.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.widget.NumberPicker;
import ru.bellevio.android.iptv.common.widget.SelectableNumberPicker;

public class SleepTimerDialog extends DialogFragment
{
	/**
	 * Chosen delay: hours is the picker value 0 to 23, minutes is already in real minutes, a
	 * multiple of five from 0 to 55.
	 */
	private int hours;
	private int minutes;

	private void setupPicker(SelectableNumberPicker picker, int maxValue, int step, String values)
	{
		picker.setMaxValue(maxValue);
		picker.setMinValue(0);
		ArrayList<String> hours = new ArrayList<>(maxValue);

		// Builds maxValue + 1 labels, one per index 0 through maxValue, each index times step
		// followed by the unit string; minute index 3 reads 15 plus the unit.
		for (int j = 0; j <= maxValue; j++)
			hours.add(j * step + values);

		picker.setDisplayedValues(hours.toArray(new String[0]));

		picker.setFocusable(true);
		// The inner text field gets no cursor or focus, so D-pad focus stays on the picker itself
		// where DialogKeyListener toggles selection.
		EditText editText = picker.findViewById(R.id.numberpicker_input);
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
	}

	/** @noinspection WeakerAccess*/
	public void setHours(NumberPicker picker, int oldVal, int newVal)
	{
		hours = newVal;
	}

	/** @noinspection WeakerAccess */
	public void setMinutes(NumberPicker picker, int oldVal, int newVal)
	{
		// Picker index to minutes: index 7 stores 35.
		minutes = newVal * 5;
	}

	public void onConfirm(View view)
	{
		// Delay passed as a minute count: 2 hours and 35 minutes gives 155.
		SleepTimer.INSTANCE.start(hours * 60 + minutes);
		dismissAllowingStateLoss();
	}

	@SuppressLint("InflateParams")
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Activity context = requireActivity();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.sleep_timer, null);

		SelectableNumberPicker hoursPicker = view.findViewById(R.id.hours);
		SelectableNumberPicker minutesPicker = view.findViewById(R.id.minutes);

		setupPicker(hoursPicker, 23, 1, getString(R.string.number_of_hours));
		setupPicker(minutesPicker, 11, 5, getString(R.string.number_of_minutes));

		// remaining time in seconds
		long stopTime = SleepTimer.INSTANCE.getRemainingSeconds();

		// With zero remaining seconds, both pickers and fields stay at 0; otherwise the remainder
		// is truncated to whole minutes and split into hours and minutes.
		if (stopTime != 0)
		{
			long min = stopTime / 60;

			int hours = (int)(min / 60);
			int minutes = (int)(min % 60);
			this.minutes = minutes;

			if (minutes > 0)
			{
				// Nearest 5-minute step: 7 minutes gives round(1.4) = 1, i.e. 5; 58 minutes gives
				// round(11.6) = 12, i.e. 60.
				int rounded = Math.round(minutes / 5.0f);
				this.minutes = rounded * 5;
				// rounding up to 60 minutes carries over to the next hour
				if (rounded == 12)
				{
					hours++;
					this.minutes = 0;
				}
				// Index is minutes over five, so 35 selects index 7.
				minutesPicker.setValue(this.minutes / 5);
			}

			this.hours = hours;

			if (hours > 0)
				hoursPicker.setValue(hours);
		}

		// Listeners are set only after prefilling, so the setValue calls above never reach
		// setHours or setMinutes; the fields were assigned directly instead.
		hoursPicker.setOnValueChangedListener(new HoursChangeListener(this));
		minutesPicker.setOnValueChangedListener(new MinutesChangeListener(this));

		// Touches on the root view not consumed by a child close the dialog without starting or
		// cancelling the timer.
		view.setOnTouchListener(new DismissTouchListener(this));

		Button confirmButton = view.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new ConfirmClickListener(this));
		
		Button cancelButton = view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new DismissClickListener(this));

		Dialog result = new Dialog(context, R.style.SleepTimerDialogStyle);
		result.setContentView(view);
		// A Dialog key listener runs before the dialog's own key handling, which lets Back clear a
		// picker selection instead of closing.
		result.setOnKeyListener(new DialogKeyListener(this));
		return result;
	}
}
