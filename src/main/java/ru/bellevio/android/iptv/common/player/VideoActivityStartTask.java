package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public final class VideoActivityStartTask implements Runnable {
    public final VideoActivity activity;
    public final StreamSettings.DecoderMode channelEntry;
    public VideoActivityStartTask(VideoActivity videoActivity, StreamSettings.DecoderMode decoder) {
        activity = videoActivity;
        channelEntry = decoder;
    }

    @Override
    public final void run() {
        // mediaController must already be set when this runs, or the call throws
        // NullPointerException.
        activity.mediaController.getControllerView().updateDecoderMenu(channelEntry);
    }
}
