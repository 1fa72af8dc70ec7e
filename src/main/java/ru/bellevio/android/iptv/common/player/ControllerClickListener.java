package ru.bellevio.android.iptv.common.player;

import android.view.View;

/**
 * Toggles the decoder first, then shows the controller so it reflects the new decoder. Made
 * with playPause set, it toggles play/pause instead.
 */
public final class ControllerClickListener implements View.OnClickListener {

    public final MediaControllerFragment fragment;

    private final boolean playPause;

    public ControllerClickListener(MediaControllerFragment mediaControllerFragment) {
        this(mediaControllerFragment, false);
    }

    public ControllerClickListener(MediaControllerFragment fragment, boolean playPause) {
        this.fragment = fragment;
        this.playPause = playPause;
    }

    @Override
    public final void onClick(View view) {
        MediaControllerFragment mediaControllerFragment = this.fragment;
        if (playPause) {
            mediaControllerFragment.getPlayerController().togglePlayPause();
            // Shows the controller after toggling, so each tap also brings the controls back.
            mediaControllerFragment.showControllerDefault();
            return;
        }
        mediaControllerFragment.getPlayerController().toggleDecoder();
        mediaControllerFragment.showControllerDefault();
    }
}
