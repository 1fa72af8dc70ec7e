/*
 * Shows a fixed volume level: the fragment host of the PlayerHost it receives is cast to
 * VideoActivity and given the volume bound at construction.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public final class VideoActivityConsumer implements Consumer {

    public final int volume;

    public VideoActivityConsumer(int i) {
        this.volume = i;
    }

    @Override
    public final void accept(Object obj) {
        ((VideoActivity) ((PlayerHost) obj).getFragmentHost()).showVolumeLevel(this.volume);
    }
}
