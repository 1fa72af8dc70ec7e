package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class ControllerClickListener implements View.OnClickListener {

    public final MediaControllerFragment fragment;

    public ControllerClickListener(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getPlayerController().togglePlayPause();
        // Shows the controller after toggling, so each tap also brings the controls back.
        fragment.showControllerDefault();
    }
}
