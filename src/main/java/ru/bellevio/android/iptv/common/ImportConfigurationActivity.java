/*
 * Single-pane screen titled for importing the channel list; createFragment supplies a new
 * ImportPlaylistFragment as its content.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ImportConfigurationActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new ImportPlaylistFragment();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.import_channels_list_title);
	}
}
