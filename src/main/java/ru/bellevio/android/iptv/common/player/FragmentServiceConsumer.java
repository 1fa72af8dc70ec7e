/*
 * Consumer that, given the playback service, registers the media controller fragment as one of its
 * listeners; an argument that is not a PlaybackService makes the cast throw.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class FragmentServiceConsumer implements Consumer {

    public final MediaControllerFragment fragment;

    public FragmentServiceConsumer(MediaControllerFragment mediaControllerFragment) {
        this.fragment = mediaControllerFragment;
    }

    @Override
    public final void accept(Object obj) {
        MediaControllerFragment mediaControllerFragment = this.fragment;
        ((PlaybackService) obj).addListener(mediaControllerFragment);
    }
}
