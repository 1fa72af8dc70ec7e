package ru.bellevio.android.iptv.common.player;

/**
 * Runnable that calls onChannelPanelCollapsed on the fragment when it is posted and run (the channel panel
 * collapsed).
 */
public final class ChannelsRefreshRunnable implements Runnable {

    public final MediaControllerChannelsFragment fragment;

    public ChannelsRefreshRunnable(MediaControllerChannelsFragment mediaControllerChannelsFragment) {
        this.fragment = mediaControllerChannelsFragment;
    }

    @Override
    public final void run() {
        this.fragment.onChannelPanelCollapsed();
    }
}
