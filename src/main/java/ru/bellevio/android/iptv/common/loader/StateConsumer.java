/*
 * A single shared Consumer reached through INSTANCE, since the constructor is private; accept
 * casts each value to PlaybackItem.
 */
package ru.bellevio.android.iptv.common.loader;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class StateConsumer implements Consumer {

    public static final StateConsumer INSTANCE = new StateConsumer();

    private StateConsumer() {
    }

    @Override
    public final void accept(Object o) {
        PlaybackItem item = (PlaybackItem) o;
    }
}
