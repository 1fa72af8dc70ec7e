package ru.bellevio.android.iptv.common.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import ru.bellevio.android.iptv.common.IptvPreferenceActivity;
import ru.bellevio.android.iptv.common.PlaylistsActivity;
import ru.bellevio.android.iptv.common.R;

/**
 * The settings screen.
 */
public class SettingsActivity extends IptvPreferenceActivity {

    @Override
    protected void loadPreferences(Bundle savedInstanceState) {
        addPreferencesFromResource(R.xml.preferences);
        // The playlist manager entry has no intent in the XML, as its screen is one of the app's.
        Preference playlists = getPreferenceScreen().findPreference("screen_playlists");
        if (playlists != null) {
            playlists.setIntent(new Intent(this, PlaylistsActivity.class));
        }
    }
}
