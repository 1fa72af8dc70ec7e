/*
 * Handler callback that refreshes the sources list: a message whose what is 22 calls
 * notifyDataSetChanged on the adapter, and every message of any code is reported handled.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.os.Handler;
import android.os.Message;

public final class AdapterRefreshCallback implements Handler.Callback {

    public final TvgSourcesFragment.SourcesAdapter adapter;

    public AdapterRefreshCallback(TvgSourcesFragment.SourcesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == 22) {
            adapter.notifyDataSetChanged();
        }
        return true;
    }
}
