/*
 * Player settings screen built from the preference2 XML resource. On devices that are not
 * televisions, it swaps the background play list's title, dialog title, entries and values for
 * other resources. On televisions the XML values stay.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;
import android.preference.ListPreference;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.util.AppUtils;

/**
 * Preferences user interface.
 */
public class VideoPlayerPreferenceActivity extends AppCompatPreferenceActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setTitle(R.string.player_settings);
		addPreferencesFromResource(R.xml.preference2);

		// The key must exist in preference2, or the setters below throw NullPointerException on
		// devices that are not televisions.
		ListPreference backgroundPlayType =
				(ListPreference) getPreferenceScreen().findPreference("background_play_type");

		if (!AppUtils.isTelevision(this)) {
			backgroundPlayType.setTitle(R.string.background_play_type);
			backgroundPlayType.setDialogTitle(R.string.background_play_type);
			backgroundPlayType.setEntries(R.array.background_play_type_entries);
			backgroundPlayType.setEntryValues(R.array.background_play_type_values);
		}
    }
}
