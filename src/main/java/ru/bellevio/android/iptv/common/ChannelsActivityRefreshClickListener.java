/*
 * Relays clicks from the view it is set on to the activity's onRefreshClick, so the activity does
 * the refresh; it holds nothing else.
 */
package ru.bellevio.android.iptv.common;

import android.view.View;

public final class ChannelsActivityRefreshClickListener implements
        View.OnClickListener {
    public final AbstractChannelsActivity activity;

    public ChannelsActivityRefreshClickListener(AbstractChannelsActivity channelsActivity) {
        activity = channelsActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onRefreshClick(view);
    }
}
