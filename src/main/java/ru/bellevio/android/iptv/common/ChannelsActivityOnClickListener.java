/*
 * Forwards every click on the view it is attached to into the owning channels activity's
 * onViewClicked, keeping no state of its own.
 */
package ru.bellevio.android.iptv.common;

import android.view.View;

public final class ChannelsActivityOnClickListener implements View.OnClickListener {
    public final AbstractChannelsActivity activity;

    public ChannelsActivityOnClickListener(AbstractChannelsActivity channelsActivity) {
        activity = channelsActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onViewClicked(view);
    }
}
