/*
 * Shows the access control preference screen from a resource supplied by IptvApplication. It keeps
 * two entries in step with the lock: the title of the PIN entry and whether the reset entry is
 * enabled. Both are refreshed on create, whenever access_control_pin_code changes, and after a
 * confirmed reset. A reset clears the PIN, removes the access control keys, and rebuilds the
 * screen from the resource.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.parent.AccessControlClickListener;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;

public class AccessControlPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int REQUEST_CODE = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.access_control);
        int id = ((IptvApplication) getApplication()).getAccessControlPreferencesResource();
        addPreferencesFromResource(id);

        updatePinPreference();
        updateResetPreference();

        // Registered here and unregistered in onDestroy, so preference changes stop reaching the
        // activity once it is destroyed.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    private void updatePinPreference() {
        // The resource must define this key. The title reads "change" while access is granted and
        // "provide" otherwise.
        Preference pinPref = getPreferenceScreen()
                .findPreference("access_control_change_pin");
        Context context = pinPref.getContext();
        pinPref.setTitle(
                context.getString(AccessControlLock.of(context).isAccessGranted() ? R.string.change_pin_code
                        : R.string.provide_pin_code));
        pinPref.setOnPreferenceClickListener(AccessControlClickListener.INSTANCE);
    }

    private void updateResetPreference() {
        Preference resetPref = getPreferenceScreen()
                .findPreference("access_control_reset_parental_control_pin_code");
        AccessControlLock lock = AccessControlLock.of(this);
        // The reset entry is enabled only while access is granted.
        resetPref.setEnabled(lock.isAccessGranted());

        resetPref.setOnPreferenceClickListener(new ResetPinClickListener(this));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("access_control_pin_code".equals(key)) {
            updatePinPreference();
            updateResetPreference();
        }
    }

    public void onResetConfirmed(DialogInterface dialog, int id) {
        // The PIN is cleared with null, and then every key in PreferenceKeys.accessControlKeys is
        // removed in a single apply.
        AccessControlLock.of(getApplicationContext()).setPinCode(getApplicationContext(), null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        for (String key: PreferenceKeys.accessControlKeys) {
            edit.remove(key);
        }
        edit.apply();

        // Dropping the screen before adding the resource again builds fresh Preference objects.
        // The two update calls then rebind titles, enabled state and listeners on them.
        setPreferenceScreen(null);
        addPreferencesFromResource(((IptvApplication) getApplication()).getAccessControlPreferencesResource());

        updatePinPreference();
        this.updateResetPreference();
    }
}
