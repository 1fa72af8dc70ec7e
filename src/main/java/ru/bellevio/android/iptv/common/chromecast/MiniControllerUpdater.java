/*
 * Runnable that binds a playback item into the mini controller fragment's views; the fragment
 * posts it to its view so bindStream runs on the view's message queue.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.view.View;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class MiniControllerUpdater implements Runnable {

    public final IptvMiniControllerFragment fragment;

    public final PlaybackItem item;

    public final View view;

    public MiniControllerUpdater(IptvMiniControllerFragment fragment, PlaybackItem item, View view) {
        this.fragment = fragment;
        this.item = item;
        this.view = view;
    }

    @Override
    public final void run() {
        this.fragment.bindStream(this.item, this.view);
    }
}
