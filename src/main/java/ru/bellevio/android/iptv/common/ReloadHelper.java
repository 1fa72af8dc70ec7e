package ru.bellevio.android.iptv.common;

import ru.bellevio.android.iptv.common.icons.ChannelSettings;

/**
 * Prepares a playlist reload.
 */
final class ReloadHelper {

    private ReloadHelper() {
    }

    /**
     * Drops the decoded logos, so logos changed in the reloaded playlist are read again.
     */
    static void prepare() {
        ChannelSettings.clearCache();
    }
}
