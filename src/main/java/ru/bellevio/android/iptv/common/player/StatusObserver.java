/*
 * Observer that reacts to each PlaybackItem change by running a ServiceBindRunnable on the
 * activity's UI thread, which waits for the playback service and hands it to the activity.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public final class StatusObserver implements Observer {

    public final VideoActivity activity;

    public StatusObserver(VideoActivity videoActivity) {
        this.activity = videoActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        VideoActivity videoActivity = this.activity;
        PlaybackItem playbackItem = (PlaybackItem) obj;
        videoActivity.runOnUiThread(new ServiceBindRunnable(videoActivity));
    }
}
