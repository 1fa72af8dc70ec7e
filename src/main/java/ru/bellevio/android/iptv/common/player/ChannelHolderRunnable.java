package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.AppComponents;

public final class ChannelHolderRunnable implements Runnable {
    public final MediaControllerFragment fragment;

    public ChannelHolderRunnable(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Attaches the fragment to the app-wide channel holder when run, not when constructed.
        AppComponents.getInstance().getChannelHolder().attach(fragment);
    }
}
