/*
 * Click handler that opens a popup menu for the adapter row whose position is stored in the
 * clicked view's tag. The owning fragment fills the menu, and a PopupItemClickListener carries the
 * position and item id to its item handler.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public final class MenuOpenListener implements View.OnClickListener {

    public final TvgSourcesFragment.SourcesAdapter adapter;

    public MenuOpenListener(TvgSourcesFragment.SourcesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        Context context = view.getContext();
        PopupMenu menu = new PopupMenu(context, view);
        Menu items = menu.getMenu();
        // The tag must hold an Integer: a null tag fails on unboxing and another type fails on the
        // cast.
        int position = (int) view.getTag();
        adapter.owner.buildContextMenu(items, position);
        // The item id is read when the menu opens, so the item handler receives the id as it was
        // at that moment.
        long id = adapter.getItemId(position);
        menu.setOnMenuItemClickListener(new PopupItemClickListener(adapter, position, id));
        menu.show();
    }
}
