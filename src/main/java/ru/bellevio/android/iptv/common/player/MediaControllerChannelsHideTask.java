package ru.bellevio.android.iptv.common.player;

/**
 * Runnable that calls onChannelPanelExpanded on the given fragment when posted (the channel panel expanded).
 */
public final class MediaControllerChannelsHideTask implements Runnable {
    public final MediaControllerChannelsFragment fragment;

    public MediaControllerChannelsHideTask(MediaControllerChannelsFragment mediaControllerChannelsFragment) {
        fragment = mediaControllerChannelsFragment;
    }

    @Override
    public final void run() {
        fragment.onChannelPanelExpanded();
    }
}
