/*
 * Opens the access-control PIN dialog in PIN-creation mode with a do-nothing listener when a
 * preference is clicked, and returns true so the click counts as handled.
 */
package ru.bellevio.android.iptv.common.parent;

import android.preference.Preference;

import ru.bellevio.android.iptv.common.preference.AccessControlPinDialog;

public final class AccessControlClickListener implements Preference.OnPreferenceClickListener {
    public static final AccessControlClickListener INSTANCE = new AccessControlClickListener();

    private AccessControlClickListener() {
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AccessControlPinDialog.createDialog(
                PinCodeHelper.EMPTY_LISTENER, preference.getContext(), true).show();
        return true;
    }
}
