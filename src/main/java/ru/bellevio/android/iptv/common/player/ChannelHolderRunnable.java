package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.PlaybackManager;

public final class ChannelHolderRunnable implements Runnable {
    public final MediaControllerFragment fragment;

    public ChannelHolderRunnable(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Attaches the fragment to the current channel holder when run, not when constructed;
        // onDestroy removes it.
        PlaybackManager.getInstance().getCurrentChannelHolder().addObserver(fragment);
    }
}
