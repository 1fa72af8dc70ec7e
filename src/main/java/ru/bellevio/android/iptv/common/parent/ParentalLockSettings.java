/*
 * Gives the parental-control lock its preference keys and offers factories for both the
 * access-control and parental-control lock settings.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import ru.bellevio.android.iptv.common.preference.AccessControlLock;
import ru.bellevio.android.iptv.common.util.LockSettings;

public abstract class ParentalLockSettings extends LockSettings {
    ParentalLockSettings(Context context, AccessControlLock unused) {
        super(context);
    }

    public static LockSettings accessControl(Context context) {
        return AccessControlLock.of(context);
    }

    public static LockSettings parentalControl(Context context) {
        return new ParentalControlPrefs(context);
    }

    /**
     * These keys are also the ones ParentalControlGlobalToggleManager watches for changes.
     */
    @Override
    protected String getLockTimeKey() {
        return "parental_control_lock_time_view";
    }

    @Override
    protected String getPinCodeKey() {
        return "parental_control_pin_code";
    }

    @Override
    public void onLockChanged(Context context, String pinCode) {
        // A new PIN turns both locks on
        new ParentalControlPrefs(context).enable();
        AccessControlLock.of(context).enable();
        // Both locks are switched on before the superclass handles the new PIN.
        super.onLockChanged(context, pinCode);
    }
}
