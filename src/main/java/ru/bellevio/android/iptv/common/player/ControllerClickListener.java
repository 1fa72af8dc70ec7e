package ru.bellevio.android.iptv.common.player;

import android.view.View;

/**
 * Toggles the decoder first, then shows the controller so it reflects the new decoder.
 */
public final class ControllerClickListener implements View.OnClickListener {

    public final MediaControllerFragment fragment;

    public ControllerClickListener(MediaControllerFragment mediaControllerFragment) {
        this.fragment = mediaControllerFragment;
    }

    @Override
    public final void onClick(View view) {
        MediaControllerFragment mediaControllerFragment = this.fragment;
        mediaControllerFragment.getPlayerController().toggleDecoder();
        mediaControllerFragment.showControllerDefault();
    }
}
