package ru.bellevio.android.iptv.common.player;

public final class SetChannelRunnable implements Runnable {
    public final MediaControllerFragment fragment;
    public final PlaybackServiceState.PlaybackItem item;

    public SetChannelRunnable(MediaControllerFragment fragment, PlaybackServiceState.PlaybackItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void run() {
        // Sets the item captured at construction, not one looked up when run.
        fragment.setChannel(item);
    }
}
