/*
 * Records whether playback started within 5 seconds of construction. The constructor schedules
 * markFailed after 5000 ms. markStarted and markFailed move the status out of Waiting and store
 * the outcome in AppPreferences. reportStatus cancels the timeout and logs the current status as a
 * playback_status event.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class PlaybackStatusTracker {

    private PlaybackStatus status = PlaybackStatus.Waiting;

    private final Context context;

    /**
     * Bound to the looper of the constructing thread, which must have one; the timeout runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            PlaybackStatusTracker.this.markFailed();
        }
    };

    private enum PlaybackStatus {
        Waiting,
        Started,
        Failed
    }

    public PlaybackStatusTracker(Context context) {
        this.context = context;
        // Playback that has not started within 5 seconds counts as failed
        this.handler.postDelayed(this.timeoutRunnable, 5000L);
    }

    public void markFailed() {
        // Failure is recorded only from Waiting, so a tracker that has already started never turns
        // to Failed.
        if (this.status == PlaybackStatus.Waiting) {
            this.status = PlaybackStatus.Failed;
            AppPreferences.getInstance(this.context).setPlaybackFailedTime(true);
        }
    }

    public void markStarted() {
        PlaybackStatus playbackStatus = this.status;
        PlaybackStatus started = PlaybackStatus.Started;
        // Started overrides Failed, so a late start still replaces the stored failure flag.
        if (playbackStatus != started) {
            this.status = started;
            AppPreferences.getInstance(this.context).setPlaybackFailedTime(false);
        }
    }

    public void reportStatus() {
        this.handler.removeCallbacks(this.timeoutRunnable);
        String str = "Playback status = " + this.status;
        Bundle bundle = new Bundle();
        bundle.putString("status", this.status.toString());
        AppLogger.getInstance().logEventWithBundle("playback_status", bundle);
    }
}
