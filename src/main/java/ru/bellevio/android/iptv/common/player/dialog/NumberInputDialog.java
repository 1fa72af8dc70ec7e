/*
 * Collects a number typed with remote-control digit keys and passes it to the host activity, which
 * must implement NumberSubmitListener. Each key goes through handleKey, which appends digits to
 * the text view and restarts a two-second timeout on a Handler. Reaching maxDigits, pressing Enter
 * or centre, or letting the timeout expire calls submitNumber. The activity answers through a
 * Consumer: true closes the dialog at once, and false schedules a second timeout message that
 * closes it. onResume sizes the window to fit maxDigits characters.
 */
package ru.bellevio.android.iptv.common.player.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.R;

public class NumberInputDialog extends DialogFragment {

	public interface NumberSubmitListener {
		/**
		 * The callback gets a Boolean telling whether the value was accepted; submitNumber shows
		 * how each answer is handled.
		 */
		void loadSomething(int value, Consumer callback);
	}

	private Handler handler = new DigitTimeoutHandler();
	private int maxDigits;
	private TextView numberView;
	private int timeoutMs;

	public static NumberInputDialog newInstance(int keyCode, int maxNumber) {
		NumberInputDialog fragment = new NumberInputDialog();
		Bundle args = new Bundle();
		args.putInt("keyCode", keyCode);
		// Digit count of maxNumber: for 999, log10 gives about 2.9996, and adding one then
		// truncating gives 3; for 1000 it gives exactly 4.
		args.putInt("maxDigits", (int)(1 + Math.log10(maxNumber)));
		fragment.setArguments(args);
		return fragment;
	}

	private boolean handleKey(int keyCode) {
		Message msg = handler.obtainMessage(MSG_DIGIT_TIMEOUT);

		// The timeout restarts on every key, even keys not handled below, so the dialog stays open
		// while the user keeps pressing.
		handler.removeMessages(MSG_DIGIT_TIMEOUT);
		handler.sendMessageDelayed(msg, timeoutMs);

		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			numberView.setText(numberView.getText() + String.valueOf(keyCode - KeyEvent.KEYCODE_0));
			// The last allowed digit submits without waiting; with maxDigits 3, pressing 1, 2, 5
			// submits 125.
			if (numberView.getText().length() == maxDigits) {
				submitNumber();
			}
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			submitNumber();
			return true;
		}

		// Returning false lets other keys, such as Back, reach the dialog's default handling.
		return false;
	}

	private void submitNumber() {
		try{
			// Empty text makes parseInt throw, and an activity that does not implement the
			// listener throws on the cast; both land in the catch below and nothing is sent.
			int channelNumber = Integer.parseInt(numberView.getText().toString());
			NumberSubmitListener target = (NumberSubmitListener) getActivity();
			if (target == null) return;
			target.loadSomething(channelNumber, new Consumer<Boolean>() {
				@Override
				public void accept(Boolean arg) {
					if (arg) {
						dismissAllowingStateLoss();
					} else {
						// arg1 of 1 marks this message as a close request, so the handler
						// dismisses after timeoutMs instead of submitting again.
						Message msg = handler.obtainMessage(MSG_DIGIT_TIMEOUT, 1, 0);
						handler.removeMessages(MSG_DIGIT_TIMEOUT);
						handler.sendMessageDelayed(msg, timeoutMs);
					}
				}
			});
		} catch (Throwable t) {
			// Input that cannot be submitted is ignored.
		}
	}

	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		int keyCode = args.getInt("keyCode");
		maxDigits = args.getInt("maxDigits");
		timeoutMs = 2000;
		Activity activity = requireActivity();

		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View numberView = li.inflate(R.layout.number_view, null);

		this.numberView = numberView.findViewById(R.id.text);
		// A keyCode of -1 opens the dialog without an initial digit, and no timeout is scheduled
		// until the first key arrives.
		if (keyCode != -1) {
			handleKey(keyCode);
		}

		Dialog dialog = new Dialog(activity, R.style.NumberDialog);
		dialog.setContentView(this.numberView);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					return handleKey(keyCode);
				}
				return false;
			}
		});
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				boolean ltr = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
				window.setGravity(Gravity.TOP | (ltr ? Gravity.RIGHT : Gravity.LEFT));

				WindowManager.LayoutParams windowParams = window.getAttributes();
				windowParams.x = windowParams.y = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);

				CharSequence old = numberView.getText();

				StringBuilder sb = new StringBuilder();
				// Measuring a string of maxDigits zeros and then restoring the real text sets the
				// window to the widest expected entry, so it does not grow as digits are typed.
				for (int i = 0; i < maxDigits; i++) sb.append('0');
				numberView.setText(sb.toString());
				numberView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				numberView.setText(old);

				windowParams.width = numberView.getMeasuredWidth();
				windowParams.height = numberView.getMeasuredHeight();
				window.setAttributes(windowParams);
			}
		}
	}

	private static final int MSG_DIGIT_TIMEOUT = 1;

	private class DigitTimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DIGIT_TIMEOUT:
					// A timeout with typed digits submits them; a close request (arg1 of 1) or an
					// empty field dismisses the dialog.
					if (msg.arg1 == 0 && numberView.getText().length() > 0) {
						submitNumber();
					} else {
						dismissAllowingStateLoss();
					}
					break;
			}
		}
	}
}
