package ru.bellevio.android.iptv.common.widget.recycler;

import android.view.View;

/**
 * Row long click, passed to the adapter's item handlers; unhandled ones go on to the context menu.
 */
class HolderLongClickListener implements View.OnLongClickListener {

    private final ChannelsAdapter adapter;
    private final ItemViewHolder holder;

    HolderLongClickListener(ChannelsAdapter adapter, ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        return adapter.dispatchItemLongClick(holder, v);
    }
}
