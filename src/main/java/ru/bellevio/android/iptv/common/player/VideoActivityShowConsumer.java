/*
 * Consumer that receives a PlayerHost and takes its fragment host as a VideoActivity, so any other
 * host type throws. It then posts a VideoActivityStartTask for the stored decoder mode to the UI
 * thread, wrapped in UiRunnable.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public final class VideoActivityShowConsumer implements Consumer {
    public final StreamSettings.DecoderMode channelHolder;
    public VideoActivityShowConsumer(StreamSettings.DecoderMode decoder) {
        channelHolder = decoder;
    }

    @Override
    public final void accept(Object obj) {
        PlayerHost host = (PlayerHost) obj;
        VideoActivity activity = (VideoActivity) host.getFragmentHost();
        VideoActivityStartTask task = new VideoActivityStartTask(activity, channelHolder);
        activity.runOnUiThread(new UiRunnable(activity, task));
    }
}
