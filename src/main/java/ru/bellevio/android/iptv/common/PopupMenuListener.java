/*
 * Turns a popup menu click into a context-menu action for one list row, keeping the row position
 * and item id captured when the menu was built.
 */
package ru.bellevio.android.iptv.common;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class PopupMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final PlaylistsFragment.PlaylistsAdapter.ContextMenuListener listener;

    public final int position;

    public final long itemId;

    public PopupMenuListener(PlaylistsFragment.PlaylistsAdapter.ContextMenuListener listener, int position, long itemId) {
        this.listener = listener;
        this.position = position;
        this.itemId = itemId;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Returns the handler's result, which tells PopupMenu whether the click was consumed.
        return listener.outer.outer.handleContextItem(menuItem, position, itemId);
    }
}
