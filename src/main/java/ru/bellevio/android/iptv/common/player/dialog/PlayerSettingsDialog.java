/*
 * Presents four seek bars for the player's aspect ratio, zoom, playback offset and clock mode.
 * onAttach looks up a PlayerSettingsStore and a ZoomController through FragmentBus. onCreateDialog
 * binds the views and calls refresh, which copies the current values into the bars and labels.
 * Each bar's listener turns user progress into a value, writes it to the store or controller and
 * updates its label. Both collaborators must be found before onCreateDialog runs, since refresh
 * and every listener call them.
 */
package ru.bellevio.android.iptv.common.player.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.util.FragmentBus;
import ru.bellevio.android.iptv.common.util.AppPreferences.ClockMode;

/**
 * Dialog with seek bars for the player's aspect ratio, zoom, offset and mode settings.
 */
public class PlayerSettingsDialog extends DialogFragment {

	public interface PlayerSettingsStore {
		
		@Nullable
		StreamSettings.AspectRatio getMode();
		
		void setMode(@NonNull StreamSettings.AspectRatio action);
		
		@NonNull
		ClockMode getType();
		
		void setType(@NonNull ClockMode type);
		
		int getOffset();
		
		void setOffset(int offset);
	}
	
	public interface ZoomController {
		void setZoom(float zoom);
		boolean isAuto();
		float getZoom();
	}
	
	private PlayerSettingsStore store;
	private ZoomController zoomController;
	
	private SeekBar modeSeekBar;
	private TextView modeLabel;
	
	private SeekBar zoomSeekBar;
	private TextView zoomLabel;
	
	private SeekBar offsetSeekBar;
	private TextView offsetLabel;
	
	private SeekBar typeSeekBar;
	private TextView typeLabel;

	/**
	 * Forwards only changes made by the user, so the setProgress calls in refresh do not write
	 * values back to the store.
	 */
	private abstract static class SeekBarListener implements OnSeekBarChangeListener {
		public abstract void onUserProgress(int progress);

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				onUserProgress(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private OnSeekBarChangeListener modeListener = new SeekBarListener() {
		@Override
		public void onUserProgress(int progress) {
			// Progress is an AspectRatio ordinal; onCreateDialog sets the bar's max to the last
			// ordinal.
			StreamSettings.AspectRatio mode = StreamSettings.AspectRatio.values()[progress];
			store.setMode(mode);
			// A full refresh, rather than one label update, also re-checks whether the zoom bar
			// should be shown.
			refresh();
		}
	};

	private OnSeekBarChangeListener zoomListener = new SeekBarListener() {
		@Override
		public void onUserProgress(int progress) {
			// Progress is zoom percent minus one: progress 0 gives 1%, and progress 99 gives 1.0
			// (100%).
			zoomController.setZoom((1 + progress) / 100f);
			updateZoomLabel(1 + progress);
		}
	};

	private OnSeekBarChangeListener offsetListener = new SeekBarListener() {
		@Override
		public void onUserProgress(int progress) {
			// Progress is offset minus 50: progress 0 stores 50, and progress 25 stores 75.
			int value = 50 + progress;
			store.setOffset(value);
			updateOffsetLabel(value);
		}
	};

	private OnSeekBarChangeListener typeListener = new SeekBarListener() {
		@Override
		public void onUserProgress(int progress) {
			// Progress is a ClockMode ordinal, bounded by the max set in onCreateDialog.
			ClockMode type = ClockMode.values()[progress];
			store.setType(type);
			updateTypeLabel(type);
		}
	};
	
	private void updateZoomLabel(int zoom) {
		zoomLabel.setText(getString(R.string.zoom_label) + ": " + CommonUtils.formatPercent(zoom));
	}
	
	private void updateTypeLabel(ClockMode type) {
		Context context = getContext();
		if (context != null) {
			typeLabel.setText(getString(R.string.type) + ": " + type.getLabel(context));
		}
	}
	
	private void refresh() {
		StreamSettings.AspectRatio aspectRatio = store.getMode();
		// With no aspect ratio stored, the mode label and bar keep their current state.
		if (aspectRatio != null) {
			Context context = getContext();
			if (context != null) {
				modeLabel.setText(getString(R.string.mode) + ": " + aspectRatio.getLabel(context));
			}
			modeSeekBar.setProgress(aspectRatio.ordinal());
		}
		
		int visibility;
		// In auto zoom the bar and label are hidden, so the zoom value is neither read nor shown.
		if (zoomController.isAuto()) {
			visibility = View.GONE;
		} else {
			// Inverse of the zoom listener: a zoom of 1.25 gives 125, a label of 125% and progress
			// 124.
			int zoom = (int)(zoomController.getZoom() * 100);
			updateZoomLabel(zoom);
			zoomSeekBar.setProgress(zoom - 1);
			visibility = View.VISIBLE;
		}
		zoomSeekBar.setVisibility(visibility);
		zoomLabel.setVisibility(visibility);
		
		int offset = store.getOffset();
		updateOffsetLabel(offset);
		// Inverse of the offset listener: a stored 75 puts the bar at 25.
		offsetSeekBar.setProgress(offset - 50);
		
		ClockMode type = store.getType();
		updateTypeLabel(type);
		typeSeekBar.setProgress(type.ordinal());
	}
	
	private void updateOffsetLabel(int offset) {
		offsetLabel.setText(getString(R.string.playback_offset) + ": " + CommonUtils.formatPercent(offset));
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Both collaborators are resolved here, before onCreateDialog calls refresh.
		store = FragmentBus.get(this, PlayerSettingsStore.class);
		zoomController = FragmentBus.get(this, ZoomController.class);
	}

	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();

		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.player_settings, null);
		
		modeSeekBar = v.findViewById(R.id.mode_progress);
		modeSeekBar.setMax(StreamSettings.AspectRatio.values().length - 1);
		modeSeekBar.setOnSeekBarChangeListener(modeListener);
		modeLabel = v.findViewById(R.id.mode_label);
		
		zoomSeekBar = v.findViewById(R.id.zoom);
		zoomSeekBar.setOnSeekBarChangeListener(zoomListener);
		zoomLabel = v.findViewById(R.id.zoom_label);

		offsetSeekBar = v.findViewById(R.id.playback_offset);
		offsetSeekBar.setOnSeekBarChangeListener(offsetListener);
		offsetLabel = v.findViewById(R.id.playback_offset_label);
		
		typeSeekBar = v.findViewById(R.id.type);
		typeSeekBar.setMax(ClockMode.values().length - 1);
		typeSeekBar.setOnSeekBarChangeListener(typeListener);
		typeLabel = v.findViewById(R.id.type_label);
		
		// Runs after all views and listeners are bound; the listeners ignore its setProgress
		// calls.
		refresh();

		Dialog dialog = new Dialog(getActivity(), R.style.QuizIntent);
		dialog.setContentView(v);

		return dialog;
	}
}
