/*
 * Collects preference key names used to recognize access-control and parental-lock settings.
 */
package ru.bellevio.android.iptv.common.util;

public final class PreferenceKeys {

    public final static String[] accessControlKeys = new String[] {
        "access_control_hide_playlist_url",
        "access_control_lock_playlist_settings",
        "access_control_lock_udp_proxies_settings",
        "access_control_lock_epg_settings",
        "access__control_lock_import_export"
    };

    /**
     * Matches exactly four keys; null gives false.
     */
    public static boolean isParentalLockKey(String key) {
        return "hide_parental_lock_channels".equals(key)
            || "parental_control_pin_code".equals(key)
            || "parental_control_lock_time_view".equals(key)
            || "parental_control_lock_time_edit".equals(key);
    }

}
