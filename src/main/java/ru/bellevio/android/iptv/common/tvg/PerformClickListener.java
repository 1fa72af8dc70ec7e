package ru.bellevio.android.iptv.common.tvg;

import android.view.View;

public final class PerformClickListener implements View.OnClickListener {

    public final TvgSourcesFragment owner;

    public PerformClickListener(TvgSourcesFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Delegates the click to the activity's "Add" menu item view, so both open one menu.
        owner.requireActivity().findViewById(2131296524).performClick();
    }
}
