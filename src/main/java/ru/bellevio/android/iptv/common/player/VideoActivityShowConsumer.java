package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class VideoActivityShowConsumer implements Consumer {
    public final PlaybackServiceState.StreamSettings.DecoderMode channelHolder;
    public VideoActivityShowConsumer(PlaybackServiceState.StreamSettings.DecoderMode decoder) {
        channelHolder = decoder;
    }

    @Override
    public final void accept(Object obj) {
        PlayerHost host = (PlayerHost) obj;
        // The host's fragment host must be a VideoActivity, or this cast throws. The menu update
        // is then posted with runOnUiThread.
        VideoActivity activity = (VideoActivity) host.getFragmentHost();
        VideoActivityStartTask task = new VideoActivityStartTask(activity, channelHolder);
        activity.runOnUiThread(new UiRunnable(activity, task));
    }
}
