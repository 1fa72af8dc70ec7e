/*
 * Sends a click on any view this listener is set on to the fragment's onExitClick, passing the
 * clicked view along.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class ExitClickListener implements View.OnClickListener {

    public final MediaControllerFragment fragment;

    public ExitClickListener(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onExitClick(v);
    }
}
