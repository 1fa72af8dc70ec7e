/*
 * Forwards a menu item click to the activity's onCastMenuItem and returns true, which marks the
 * click as consumed so no further handling runs for it.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.MenuItem;

public final class CastMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final VideoActivity activity;

    public CastMenuItemListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.onCastMenuItem(item);
        return true;
    }
}
