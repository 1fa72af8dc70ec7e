/*
 * Forwards a chosen popup item, along with the row position and item id captured when the menu
 * opened, to the fragment that owns the adapter. Its return value tells PopupMenu whether the
 * click was consumed.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final TvgSourcesFragment.SourcesAdapter adapter;
    public final int position;
    public final long itemId;

    public PopupItemClickListener(TvgSourcesFragment.SourcesAdapter adapter, int position, long itemId) {
        this.adapter = adapter;
        this.position = position;
        this.itemId = itemId;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return adapter.owner.onContextItem(item, position, itemId);
    }
}
