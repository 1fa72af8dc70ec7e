/*
 * Turns a click into a request for playback info on the controller view; the clicked view itself
 * is ignored.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class PlayButtonListener implements View.OnClickListener {
    public final MediaControllerView controllerView;

    public PlayButtonListener(MediaControllerView controllerView) {
        this.controllerView = controllerView;
    }

    @Override
    public void onClick(View v) {
        controllerView.requestPlaybackInfo();
    }
}
