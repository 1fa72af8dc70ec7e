/*
 * Click listener that ignores the clicked view and calls resetChannelsState on the activity's
 * media controller, which must already be set.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class VideoActivityRefreshClickListener implements View.OnClickListener {
    public final VideoActivity activity;

    public VideoActivityRefreshClickListener(VideoActivity videoActivity) {
        activity = videoActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.mediaController.resetChannelsState();
    }
}
