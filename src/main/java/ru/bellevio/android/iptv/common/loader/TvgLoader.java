/*
 * Tracks one program-guide (TVG) load per broadcast key and reports its outcome as analytics
 * events through AppLogger. requestLoad records the request id, logs "tvg_request" when none is
 * pending, and arms a main-thread timer. onSuccess, onImportFailed, onInterrupted and
 * cancelRequest clear the id, so the next request is logged again. Instances live in a static map
 * keyed by broadcast and are created on first use.
 */
package ru.bellevio.android.iptv.common.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tv.core.data.tvg.model.TvgRequest;
import ru.bellevio.android.iptv.common.logging.AppLogger;

public class TvgLoader {

    private static final String TAG = TvgLoader.class.getSimpleName();

    public enum TvgLoadReason {
        app_initialized_hack, update_playlist_success, updated_playlist_restore, manual, tvg_changed
    }

    enum TvgStatus {
        requested, not_started, interrupted, exception, success
    }

    private final AppLogger logger;
    private UUID requestId;
    final Handler handler;
    private static final Map<String, TvgLoader> instances = new HashMap<>();

    /**
     * Fires from the timer with the reason of the latest requestLoad call.
     */
    static void sendFailedEvent(TvgLoader loader, TvgLoadReason reason) {
        final Bundle params = new Bundle();
        params.putString("status", TvgStatus.not_started.name());
        params.putString("cause", reason.name());
        loader.logger.logEventWithBundle("tvg_failed", params);
    }

    TvgLoader(AppLogger logger) {
        this.logger = logger;
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 1 is the only one sent; every message is consumed.
                if (msg.what == 1)
                    sendFailedEvent(TvgLoader.this, (TvgLoadReason) msg.obj);
                return true;
            }
        });
    }

    /**
     * Lookup and creation share the class lock, so concurrent callers with the same key get one
     * instance; HashMap also accepts a null key.
     */
    public static TvgLoader getInstance(String broadcast) {
        synchronized (TvgLoader.class) {
            final TvgLoader instance = instances.get(broadcast);
            if (instance == null) {
                final TvgLoader newInstance = new TvgLoader(AppLogger.getInstance());
                instances.put(broadcast, newInstance);
                return newInstance;
            }
            return instance;
        }
    }

    /**
     * Each call replaces the pending timer, so "tvg_failed" with not_started fires ten minutes
     * (600000 ms) after the last call, carrying that call's reason.
     */
    public void requestLoad(UUID requestId, TvgLoadReason reason) {
        if (this.requestId == null) {
            final Bundle params = new Bundle();
            params.putString("status", TvgStatus.requested.name());
            params.putString("cause", reason.name());
            logger.logEventWithBundle("tvg_request", params);
        }
        this.requestId = requestId;
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1, reason), 10 * 60 * 1000L);
    }

    public void cancelRequest() {
        this.requestId = null;
    }

    public void onInterrupted(UUID id, @Nullable TvgRequest tvgRequest, long now) {
        // Only the current request can be interrupted; a stale id is ignored.
        if (id.equals(this.requestId)) {
            logFailure(tvgRequest, TvgStatus.interrupted, now);
            this.requestId = null;
        }
    }

    /**
     * Unlike onInterrupted, this does not compare the id.
     */
    public void onImportFailed(@NonNull TvgRequest tvgRequest, Exception e, long now) {
        logFailure(tvgRequest, TvgStatus.exception, now);
        logger.logError(TAG, "Importing tvg", e);
        this.requestId = null;
    }

    private void logFailure(TvgRequest tvgRequest, TvgStatus status, long now) {
        final Bundle params = new Bundle();
        params.putString("status", status.name());
        if (tvgRequest != null)
            params.putLong("fromLastUpdateMs", now - tvgRequest.getStartTime());
        logger.logEventWithBundle("tvg_failed", params);
    }

    public void onSuccess() {
        final Bundle params = new Bundle();
        params.putString("status", TvgStatus.success.name());
        logger.logEventWithBundle("tvg_success", params);
        this.requestId = null;
    }
}
