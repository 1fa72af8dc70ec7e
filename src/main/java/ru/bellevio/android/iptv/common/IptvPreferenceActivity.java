/*
 * Settings screen base that links preferences together once subclasses have built the tree in
 * loadPreferences. The external-player switch enables either the internal video player screen or
 * the streaming player chooser, kept live by listening to the default SharedPreferences between
 * onCreate and onDestroy. The cast transcoding item is removed when Chromecast is unavailable.
 * Each time the screen starts, it reapplies the parental control and access control PIN locks to
 * the subscreens according to the lock flags in AppPreferences.
 */
package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import ru.bellevio.android.iptv.common.logging.DeferredLogger;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Settings activity.
 * Provides dependences between preferences.
 */
public abstract class IptvPreferenceActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences mPreferences;

    protected abstract void loadPreferences(Bundle savedInstanceState);

    /**
     * Enables the video player or the streaming player preference, depending on the state
     * of the "use_external_player" value.
     */
    protected void updateDependentPreferences() {

        // Any of the three may be absent from a subclass's tree, so each is null-checked; with no
        // external switch nothing changes. Example: switch checked disables screen_video_player
        // and enables steaming_player.
        PreferenceScreen screen = getPreferenceScreen();

        TwoStatePreference external = (TwoStatePreference) screen.findPreference("use_external_player");
        Preference internal = screen.findPreference("screen_video_player");
        Preference streaming = screen.findPreference("steaming_player");

        if (external != null) {
            boolean useExternal = external.isChecked();

            if (internal != null)
                internal.setEnabled(!useExternal);
            if (streaming != null)
                streaming.setEnabled(useExternal);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_settings);
        DeferredLogger.getInstance().queueEvent("/Settings");
        // Subclasses must set the preference screen here; every lookup below reads from it.
        loadPreferences(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Sets the initial enabled state, because the listener registered below only reacts to
        // later changes.
        updateDependentPreferences();

        Preference streaming = getPreferenceScreen().findPreference("steaming_player");
        if (streaming != null)
            streaming.setOnPreferenceClickListener(preference -> chooseExternalPlayer());

        // Hide cast on unsupported devices
        if (!ChromecastService.getInstance(this).isAvailable()) {
            PreferenceScreen screen = getPreferenceScreen();
            Preference pref = screen.findPreference("cast_transcoding_enabled");
            if (pref != null)
                screen.removePreference(pref);
        }

        // Registered last and removed in onDestroy, so callbacks only arrive while the tree is
        // loaded.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * Lists the installed apps that play video; the chosen one opens channels while the external
     * player is on.
     */
    private boolean chooseExternalPlayer() {
        PackageManager pm = getPackageManager();
        // Only activities that accept ACTION_VIEW for a video MIME type are offered.
        final List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW).setType("video/*"), 0);
        final AppPreferences preferences = AppPreferences.getInstance(this);
        CharSequence[] labels = new CharSequence[apps.size()];
        // Stays -1, so no row is preselected, when the stored package matches none of the listed
        // apps.
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
            // The package name is what is stored and compared, not the label; if one package lists
            // several activities, the last match is preselected.
            if (apps.get(i).activityInfo.packageName.equals(preferences.getSteamingPlayer()))
                checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_external_player)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // which indexes apps in the same order as labels, so the chosen row maps
                    // straight to its package.
                    preferences.setSteamingPlayer(apps.get(which).activityInfo.packageName);
                    dialog.dismiss();
                })
                .show();
        return true;
    }

    @Override
    protected void onDestroy() {
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Live updates for the external player preference.
        if ("use_external_player".equals(key)) {
            updateDependentPreferences();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Apply and check password control value.
        PreferenceScreen screen = getPreferenceScreen();
        // Done on every start, not once, so lock settings changed in the subscreens take effect
        // when the user comes back here.
        PinCodeHelper.applyParentalControl(this, screen.findPreference("screen_parental_control"));

        // Apply access control preferences.
        screen = getPreferenceScreen();
        AppPreferences preferences = AppPreferences.getInstance(getApplicationContext());

        // The access control screen always gets true; the screens below pass their own lock flags
        // from AppPreferences.
        PinCodeHelper.applyAccessControl(this, screen.findPreference("screen_access_control"), true);

        PinCodeHelper.applyAccessControl(this, screen.findPreference("screen_playlists"), preferences.isPlaylistSettingsLocked());
        PinCodeHelper.applyAccessControl(this, screen.findPreference("screen_udp_proxies"), preferences.isUdpProxiesSettingsLocked());
        PinCodeHelper.applyAccessControl(this, screen.findPreference("screen_epg_sources"), preferences.isEpgSettingsLocked());

        // Import and export share one lock flag.
        final boolean importExportLocked = preferences.isImportExportLocked();

        PinCodeHelper.applyAccessControl(this, screen.findPreference("screen_import"), importExportLocked);
        PinCodeHelper.applyAccessControl(this, screen.findPreference("screen_export"), importExportLocked);
    }
}
