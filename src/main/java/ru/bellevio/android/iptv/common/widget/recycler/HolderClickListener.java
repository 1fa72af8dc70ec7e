/*
 * Forwards a row's click to the adapter's dispatchItemClick together with its holder, so the
 * adapter decides which handler gets it.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.view.View;

/**
 * Row click, passed to the adapter's item handlers.
 */
class HolderClickListener implements View.OnClickListener {

    private final ChannelsAdapter adapter;
    private final ItemViewHolder holder;

    HolderClickListener(ChannelsAdapter adapter, ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.dispatchItemClick(holder, v);
    }
}
