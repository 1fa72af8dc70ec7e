/*
 * Registers the held fragment as a state listener on whichever PlaybackService is handed in;
 * unlike AttachActivityConsumer, it attaches nothing.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/** Consumer that calls {@link PlaybackService#addStateListener}. */
public final class FragmentStateListenerConsumer implements Consumer<PlaybackService> {
    public final MediaControllerFragment fragment;

    public FragmentStateListenerConsumer(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(PlaybackService s) {
        s.addStateListener(fragment);
    }
}
