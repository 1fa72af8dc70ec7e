package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

/**
 * The parental lock: ParentalLockSettings' keys, opened by a verified PIN until it is turned on
 * again.
 */
public class ParentalControlPrefs extends ParentalLockSettings {

    public ParentalControlPrefs(Context context) {
        super(context, null);
    }
}
