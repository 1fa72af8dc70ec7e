/*
 * Consumer that reports the flag fixed at construction, together with the delivered
 * PlaybackService, to the activity's notifyPictureInPictureMode.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class VideoActivityServiceStartConsumer implements Consumer {
    public final VideoActivity activity;
    public final boolean flag;
    public VideoActivityServiceStartConsumer(VideoActivity videoActivity, boolean resultFlag) {
        activity = videoActivity;
        flag = resultFlag;
    }

    @Override
    public final void accept(Object obj) {
        activity.notifyPictureInPictureMode(flag, (PlaybackService)obj);
    }
}
