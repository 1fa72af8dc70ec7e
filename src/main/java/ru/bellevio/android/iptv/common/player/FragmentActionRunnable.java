/*
 * Runnable that applies a captured channel to the media controller fragment through setChannelInfo
 * when run, so the update can be posted and performed later.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.Channel;

public final class FragmentActionRunnable implements Runnable {

    public final MediaControllerFragment fragment;

    public final Channel channel;

    public FragmentActionRunnable(MediaControllerFragment mediaControllerFragment, Channel channel) {
        this.fragment = mediaControllerFragment;
        this.channel = channel;
    }

    @Override
    public final void run() {
        this.fragment.setChannelInfo(this.channel);
    }
}
