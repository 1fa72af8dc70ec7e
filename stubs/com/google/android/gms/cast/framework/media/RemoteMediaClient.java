// Stand-in for the Cast SDK's framework.media.RemoteMediaClient (D3): the media player of a stand-in receiver.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the loaded MediaInfo and a player state that load/play/pause/seek/stop change. Every
 * change is reported to the callbacks, and progress to the listeners (also every interval while
 * playing). Like the real client it is meant for the main thread.
 */
public class RemoteMediaClient {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new ConcurrentHashMap<>();
    private final MediaQueue mediaQueue = new MediaQueue();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = this::onProgressTick;

    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private MediaQueueItem currentItem;
    private int idleReason;
    // position at positionTime (elapsed realtime); it runs on from there while playing
    private long position;
    private long positionTime;

    public RemoteMediaClient() {
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Returns nothing here, unlike the SDK's addProgressListener, which returns a boolean.
     */
    public void addProgressListener(ProgressListener listener, long updateIntervalMs) {
        progressListeners.put(listener, updateIntervalMs);
        scheduleProgress();
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Applied at once: callbacks run during this call and the result is ready on return, whereas
     * the SDK's client hears back from the receiver later.
     */
    public PendingResult<MediaChannelResult> load(MediaInfo info, MediaLoadOptions options) {
        mediaInfo = info;
        currentItem = new MediaQueueItem(info);
        position = options.getPlayPosition();
        for (Callback callback : callbacks) {
            callback.onMetadataUpdated();
        }
        mediaQueue.notifyChanged();
        setState(options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE);
        return result(0);
    }

    public PendingResult<MediaChannelResult> play() {
        return change(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public PendingResult<MediaChannelResult> pause() {
        return change(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public PendingResult<MediaChannelResult> seek(long positionMs) {
        if (!hasMediaSession()) {
            return result(2100);
        }
        position = positionMs;
        positionTime = SystemClock.elapsedRealtime();
        setState(mediaStatus.getPlayerState(), idleReason);
        return result(0);
    }

    public PendingResult<MediaChannelResult> stop() {
        if (!hasMediaSession()) {
            return result(2100);
        }
        currentItem = null;
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        return result(0);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaQueue getMediaQueue() {
        return mediaQueue;
    }

    public MediaQueueItem getCurrentItem() {
        return currentItem;
    }

    public int getPlayerState() {
        return mediaStatus == null ? MediaStatus.PLAYER_STATE_UNKNOWN : mediaStatus.getPlayerState();
    }

    public int getIdleReason() {
        return idleReason;
    }

    public boolean isPlaying() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean hasMediaSession() {
        int state = getPlayerState();
        return state != MediaStatus.PLAYER_STATE_UNKNOWN && state != MediaStatus.PLAYER_STATE_IDLE;
    }

    // the stand-in streams are live: their length is unknown
    public long getStreamDuration() {
        return mediaInfo == null ? 0 : MediaInfo.UNKNOWN_DURATION;
    }

    // and they have no seekable live range
    public long getApproximateLiveSeekableRangeEnd() {
        return MediaInfo.UNKNOWN_DURATION;
    }

    /**
     * Private here; the SDK exposes this position as getApproximateStreamPosition.
     */
    private long approximatePosition() {
        return isPlaying() ? position + SystemClock.elapsedRealtime() - positionTime : position;
    }

    private PendingResult<MediaChannelResult> change(int state) {
        if (!hasMediaSession()) {
            return result(2100);
        }
        setState(state, MediaStatus.IDLE_REASON_NONE);
        return result(0);
    }

    private void setState(int state, int reason) {
        position = approximatePosition();
        positionTime = SystemClock.elapsedRealtime();
        idleReason = reason;
        mediaStatus = new MediaStatus(state);
        for (Callback callback : callbacks) {
            callback.onStatusUpdated();
        }
        reportProgress();
        scheduleProgress();
    }

    private void reportProgress() {
        long now = approximatePosition();
        for (ProgressListener listener : progressListeners.keySet()) {
            listener.onProgressUpdated(now, getStreamDuration());
        }
    }

    private void scheduleProgress() {
        handler.removeCallbacks(progressTick);
        if (isPlaying() && !progressListeners.isEmpty()) {
            long interval = Long.MAX_VALUE;
            for (long value : progressListeners.values()) {
                interval = Math.min(interval, value);
            }
            handler.postDelayed(progressTick, interval);
        }
    }

    private void onProgressTick() {
        reportProgress();
        scheduleProgress();
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        Status status = new Status(statusCode);
        return new PendingResult<>(() -> status);
    }

    /**
     * Has no getCustomData, unlike the SDK's; these results carry only a status.
     */
    public interface MediaChannelResult extends Result {
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    /**
     * Only two callbacks, where the SDK's Callback also has queue, preload and ad-break status
     * ones; those are never fired here.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }
    }
}
