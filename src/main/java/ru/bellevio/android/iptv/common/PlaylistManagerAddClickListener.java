/*
 * Forwards clicks from its view to the playlist manager fragment's onAddClick, holding only that
 * fragment reference.
 */
package ru.bellevio.android.iptv.common;

import android.view.View;

public final class PlaylistManagerAddClickListener implements View.OnClickListener {
    public final PlaylistManagerFragment fragment;

    public PlaylistManagerAddClickListener(PlaylistManagerFragment dialogFragment) {
        fragment = dialogFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.onAddClick(view);
    }
}
