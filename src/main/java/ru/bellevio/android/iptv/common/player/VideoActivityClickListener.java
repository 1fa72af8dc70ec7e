/*
 * Click listener that forwards every click, together with the clicked view, to the activity's
 * onAspectClick.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class VideoActivityClickListener implements View.OnClickListener {
    public final VideoActivity activity;

    public VideoActivityClickListener(VideoActivity videoActivity) {
        activity = videoActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onAspectClick(view);
    }
}
