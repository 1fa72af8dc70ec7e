/*
 * Routes clicks from its view to the playlist manager fragment's onEditClick, passing the clicked
 * view along unchanged.
 */
package ru.bellevio.android.iptv.common;

import android.view.View;

public final class PlaylistManagerEditClickListener implements View.OnClickListener {
    public final PlaylistManagerFragment fragment;

    public PlaylistManagerEditClickListener(PlaylistManagerFragment dialogFragment) {
        fragment = dialogFragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.onEditClick(v);
    }
}
