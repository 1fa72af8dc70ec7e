/*
 * Reports whether the device is on Wi-Fi: the radio must be enabled and the current connection
 * info must carry a non-zero IP address.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiConnectionChecker {

    private final WifiManager wifiManager;

    public WifiConnectionChecker(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isConnectedToWifi() {
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // An enabled radio with no assigned address reports 0 here, so it counts as not connected.
        return wifiInfo != null && wifiInfo.getIpAddress() != 0;
    }
}
