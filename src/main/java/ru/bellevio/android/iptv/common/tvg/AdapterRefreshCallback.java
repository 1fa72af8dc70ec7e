package ru.bellevio.android.iptv.common.tvg;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

public final class AdapterRefreshCallback implements Handler.Callback {

    public final TvgSourcesFragment.SourcesAdapter holder;

    public AdapterRefreshCallback(TvgSourcesFragment.SourcesAdapter holder) {
        this.holder = holder;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        BaseAdapter adapter = holder;
        // Only message 22 refreshes the list, but every message is reported as handled.
        if (msg.what == 22) {
            adapter.notifyDataSetChanged();
        }
        return true;
    }
}
