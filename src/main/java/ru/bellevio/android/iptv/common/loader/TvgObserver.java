package ru.bellevio.android.iptv.common.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashSet;
import java.util.Set;

import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;

/**
 * Starts guide imports when the guide sources change. It keeps the enabled source urls of the
 * current playlist: a url that appears is imported, one that goes away has its import cancelled.
 * Updates of other columns (such as last_updated, written by every import) change nothing.
 */
public class TvgObserver extends ContentObserver {

    /** Playlist imports write source rows one by one; their changes are handled together. */
    private static final long DELAY_MS = 500;
    private static final HandlerThread thread = new HandlerThread("TvgObserver");

    static {
        thread.start();
    }

    private final Context context;
    private final Handler handler;
    private final Runnable finishRunnable = new FinishRunnable(this);
    private Set<String> known = new HashSet<>();
    private long knownPlaylistId = -1;
    private TvgLoader.TvgLoadReason reason = TvgLoader.TvgLoadReason.app_initialized_hack;

    TvgObserver(Context context) {
        this(context, new Handler(thread.getLooper()));
    }

    private TvgObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.handler = handler;
        // The sources of the current playlist are checked once at start.
        handler.post(finishRunnable);
    }

    @Override
    public void onChange(boolean selfChange) {
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, DELAY_MS);
    }

    /** Imports what was added or enabled since the last check and cancels what went away. */
    void finish() {
        long playlistId = findCurrentPlaylistId();
        if (playlistId != knownPlaylistId) {
            stop();
            knownPlaylistId = playlistId;
        }
        Set<String> urls = enabledSources(playlistId);
        for (String url : urls) {
            if (!known.contains(url)) {
                TvgImportManager.getInstance(context).enqueueImport(playlistId, url, false, reason);
            }
        }
        for (String url : known) {
            if (!urls.contains(url)) {
                TvgImportManager.getInstance(context).cancelImport(url);
            }
        }
        known = urls;
        reason = TvgLoader.TvgLoadReason.tvg_changed;
    }

    /** Cancels the imports of every known source and forgets them. */
    void stop() {
        for (String url : known) {
            TvgImportManager.getInstance(context).cancelImport(url);
        }
        known = new HashSet<>();
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
        context.getContentResolver().unregisterContentObserver(this);
    }

    /** "Update all": imports every enabled source again, even if its copy is recent. */
    void refresh() {
        handler.post(() -> update(findCurrentPlaylistId(), true, TvgLoader.TvgLoadReason.manual));
    }

    /** Imports every enabled source of the playlist; allowUpdate forces fresh downloads. */
    void update(long playlistId, boolean allowUpdate, TvgLoader.TvgLoadReason reason) {
        if (Thread.currentThread() != thread) {
            handler.post(() -> update(playlistId, allowUpdate, reason));
            return;
        }
        if (playlistId != knownPlaylistId) {
            stop();
            knownPlaylistId = playlistId;
        }
        Set<String> urls = enabledSources(playlistId);
        for (String url : known) {
            if (!urls.contains(url)) {
                TvgImportManager.getInstance(context).cancelImport(url);
            }
        }
        known = urls;
        for (String url : known) {
            TvgImportManager.getInstance(context).enqueueImport(playlistId, url, allowUpdate, reason);
        }
    }

    private Set<String> enabledSources(long playlistId) {
        Set<String> urls = new HashSet<>();
        if (playlistId == -1) {
            return urls;
        }
        try (Cursor c = context.getContentResolver().query(ProviderUris.getInstance().getTvgSourcesUri(),
                new String[]{"url"}, "enabled=1 AND (type=2 OR playlist_id=?)",
                new String[]{String.valueOf(playlistId)}, null)) {
            while (c != null && c.moveToNext()) {
                urls.add(c.getString(0));
            }
        }
        return urls;
    }

    private long findCurrentPlaylistId() {
        String url = RecentPlaylists.getInstance(context).getCurrentPlaylistUrl();
        if (url == null) {
            return -1;
        }
        try (Cursor c = context.getContentResolver().query(ProviderUris.getInstance().getPlaylistsUri(),
                new String[]{"_id"}, "playlist_url=?", new String[]{url}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
