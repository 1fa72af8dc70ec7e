/*
 * Handles remote and keyboard keys in the sleep timer dialog so number pickers can be entered and
 * left. On key down, center or Enter toggles the selected state of a focused
 * SelectableNumberPicker, and Back clears that state when set. Any other key or case returns false
 * and falls through to the dialog's default handling.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import ru.bellevio.android.iptv.common.widget.SelectableNumberPicker;

public final class DialogKeyListener implements DialogInterface.OnKeyListener
{
	public final SleepTimerDialog dialog;

	public DialogKeyListener(SleepTimerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
			SleepTimerDialog sleepTimerDialog = this.dialog;
                boolean processed = false;

		// Only key-down events are acted on, so one press toggles once and the matching key-up
		// goes to default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        {
				Dialog widget = sleepTimerDialog.getDialog();

				// getDialog can return null before the dialog exists or after teardown; nothing is
				// done then.
				if (widget != null)
                                {
					View focus = widget.getCurrentFocus();

                                        if (focus instanceof SelectableNumberPicker)
                                        {
                                                focus.setSelected(!focus.isSelected());
                                                processed = true;
                                        }
                                }
                        }

                        // Skipped when center or Enter already consumed the event, so Back is
                        // checked only for its own key code.
                        if (!processed && keyCode == KeyEvent.KEYCODE_BACK)
                        {
				Dialog widget = sleepTimerDialog.getDialog();

				if (widget != null)
                                {
					View focus = widget.getCurrentFocus();

                                        // Back is consumed only while a picker is selected;
                                        // otherwise the dialog handles Back normally.
                                        if (focus instanceof SelectableNumberPicker && focus.isSelected())
                                        {
                                                focus.setSelected(false);
                                                processed = true;
                                        }
                                }
                        }
                }

                // True stops the dialog from applying its own handling to this key event.
                return processed;
	}
}
