package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public final class MenuOpenListener implements View.OnClickListener {

    public final TvgSourcesFragment.SourcesAdapter holder;

    public MenuOpenListener(TvgSourcesFragment.SourcesAdapter holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        TvgSourcesFragment.SourcesAdapter adapter = holder;
        Context context = view.getContext();
        PopupMenu menu = new PopupMenu(context, view);
        Menu items = menu.getMenu();
        // The clicked view's tag must hold its adapter position as an Integer, or the cast fails.
        int i = (int) view.getTag();
        adapter.owner.buildContextMenu(items, i);
        // Position and id are captured now, so menu actions apply to the row as it was when the
        // menu opened.
        long id = adapter.getItemId(i);
        menu.setOnMenuItemClickListener(new PopupItemClickListener(adapter, i, id));
        menu.show();
    }
}
