/*
 * Menu listener that passes each clicked item to the activity's onMenuItem. It always returns
 * true, which reports the click as consumed.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.MenuItem;

public final class VideoActivityMenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final VideoActivity activity;

    public VideoActivityMenuClickListener(VideoActivity videoActivity) {
        activity = videoActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        activity.onMenuItem(menuItem);
        return true;
    }
}
