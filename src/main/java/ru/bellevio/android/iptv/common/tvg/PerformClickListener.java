package ru.bellevio.android.iptv.common.tvg;

import android.view.View;

import ru.bellevio.android.iptv.common.R;

public final class PerformClickListener implements View.OnClickListener {

    public final TvgSourcesFragment owner;

    public PerformClickListener(TvgSourcesFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Delegates the click to the activity's button_bar view, so both trigger one action.
        owner.requireActivity().findViewById(R.id.button_bar).performClick();
    }
}
