package ru.bellevio.android.iptv.common.udpproxy;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;

/**
 * The UDP proxies screen (settings entry "screen_udp_proxies").
 */
public class UdpProxiesActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return new UdpProxyListFragment();
    }
}
