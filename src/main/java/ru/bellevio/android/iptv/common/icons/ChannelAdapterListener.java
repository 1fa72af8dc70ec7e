package ru.bellevio.android.iptv.common.icons;

import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;

/**
 * EPG listener of a channel list that also hears of every logo the list reads.
 */
public interface ChannelAdapterListener extends ChannelsAdapter.EpgInfoListener {
    void onLogoRead(String logo);
}
