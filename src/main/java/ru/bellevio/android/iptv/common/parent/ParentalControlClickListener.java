/*
 * Opens the parental-control PIN dialog in PIN-creation mode with a do-nothing listener when the
 * preference is clicked; returning true marks the click as handled.
 */
package ru.bellevio.android.iptv.common.parent;

import android.preference.Preference;

final class ParentalControlClickListener implements Preference.OnPreferenceClickListener {
    static final ParentalControlClickListener INSTANCE = new ParentalControlClickListener();

    private ParentalControlClickListener() {
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        ParentalControlPinDialog.createDialog(
                PinCodeHelper.EMPTY_LISTENER, preference.getContext(), true).show();
        return true;
    }
}
