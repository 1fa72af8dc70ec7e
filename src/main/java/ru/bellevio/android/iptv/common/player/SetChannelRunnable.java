/*
 * When run, applies the captured PlaybackItem through the fragment's setChannel; the item is fixed
 * at construction, so every run uses that same item.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class SetChannelRunnable implements Runnable {
    public final MediaControllerFragment fragment;
    public final PlaybackItem item;

    public SetChannelRunnable(MediaControllerFragment fragment, PlaybackItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void run() {
        fragment.setChannel(item);
    }
}
