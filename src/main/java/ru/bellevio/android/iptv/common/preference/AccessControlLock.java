/*
 * Configures LockSettings for access control with a 30-second lock time (30000 ms) and the
 * preference keys that store the lock time and the PIN code. Each call to of() builds a new
 * instance.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.util.LockSettings;

public class AccessControlLock extends LockSettings {
    private AccessControlLock(Context context) {
        super(context);
    }

    public static AccessControlLock of(Context context) {
        return new AccessControlLock(context);
    }

    @Override
    protected long getLockTimeMillis() {
        return TimeUnit.SECONDS.toMillis(30);
    }

    @Override
    protected String getLockTimeKey() {
        return "access_control_lock_time";
    }

    @Override
    protected String getPinCodeKey() {
        // AccessControlPreferenceActivity listens for this same key to refresh its entries.
        return "access_control_pin_code";
    }

}
