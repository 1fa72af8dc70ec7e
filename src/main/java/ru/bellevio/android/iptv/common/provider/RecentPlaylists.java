/*
 * Keeps a single per-process helper for the recently used playlists table, reached through the
 * content resolver, and for the current playlist URL stored in AppPreferences. Setting a playlist
 * as current updates the preference on the calling thread, while its row is saved on a background
 * thread. The save updates an existing URL or inserts a new row, then trims the history to a size.
 * Delete and update also run on their own threads, so no order between these background writes is
 * guaranteed.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.text.Constants;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class RecentPlaylists {

    private final static String TAG = RecentPlaylists.class.getSimpleName();
    /**
     * Created lazily by getInstance; later calls reuse it, whatever context they pass.
     */
    private static RecentPlaylists mInstance;
    private final Uri playlistsUri;
    private final ContentResolver contentResolver;
    private Context context;

    private RecentPlaylists(Context context) {
        this.context = context;
        playlistsUri = ProviderUris.getInstance().getPlaylistsUri();
        contentResolver = context.getContentResolver();
    }

    public static RecentPlaylists getInstance(Context context) {
        if (mInstance == null)
            mInstance = new RecentPlaylists(context.getApplicationContext());

        return mInstance;
    }

    public static String getDisplayName(String playlistUrl, String channelsName) {
        if (!Constants.isEmpty(channelsName))
            return channelsName;

        Uri uri = Uri.parse(playlistUrl);

        String fileName = uri.getLastPathSegment();
        if (!Constants.isEmpty(fileName))
            return fileName;

        String host = uri.getHost();
        return host == null
                ? ""
                : host;
    }

    /**
     * Returns the new row id only when a row was inserted. It returns null when an existing URL
     * was updated, when insert gave no Uri, when the last segment is not a number, or when a
     * runtime error was logged. The finally block trims the history in every case, including after
     * those returns.
     */
    static Long saveRecent(RecentPlaylists instance, Playlist playlist,
                           int maxHistorySize) {
        try {
            String playlistUrl = playlist.getUrl();
            String playlistName = playlist.getName();

            ContentValues values = new ContentValues();
            values.put("playlist_url", playlistUrl);
            if (!Constants.isEmpty(playlistName))
                values.put("name", playlistName);

            CatchupInfo catchupInfo = playlist.getCatchup();
            if (catchupInfo != null) {
                values.put("catchup_type",
                        catchupInfo.getType().getId());
                values.put("catchup_template",
                        catchupInfo.getTemplate());
            } else {
                values.put("catchup_type", (Integer) null);
                values.put("catchup_template", (String) null);
            }

            // Without catchup info the days value is 0 rather than null.
            values.put("catchup_days", catchupInfo != null ? catchupInfo.getDays() : 0);
            // Stamped with the current time so this playlist ranks newest for the history trim
            // that follows.
            values.put("playlist_access_time", System.currentTimeMillis());

            //Try to update first
            int rowsChanged = instance.contentResolver.update(instance.playlistsUri, values, "playlist_url=?", new String[] { playlist.getUrl() });
            if (rowsChanged != 0)
                return null;

            Uri playlistUri = instance.contentResolver.insert(instance.playlistsUri, values);
            if (playlistUri == null)
                return null;

            List<String> pathSegments = playlistUri.getPathSegments();
            // The new row id is taken from the last path segment of the returned Uri.
            String id = pathSegments.get(pathSegments.size() - 1);
            try {
                return Long.parseLong(id);
            } catch (Exception e) {
            }
        } catch (RuntimeException re) {
            AppLogger.getInstance().logError(TAG, "saveRecentPlaylist failed", re);
        } finally {
            instance.truncateHistory(maxHistorySize);
        }

        return null;
    }

    /**
     * Deletes by row Uri on a new thread and returns at once; callers cannot wait for the delete
     * to finish.
     */
    public void deletePlaylist(final long id) {
        new Thread("deletePlaylist") {
            @Override
            public void run() {
                Uri rowUri = ContentUris.withAppendedId(playlistsUri, id);
                contentResolver.delete(rowUri, null, null);
            }
        }.start();
    }

    public String getCurrentPlaylistUrl() {
        return AppPreferences.getInstance(context).getChannelsUrl();
    }

    /**
     * A null playlist or URL clears the current playlist and saves nothing. Otherwise the current
     * URL is set right away, before the background save runs.
     */
    public void addRecentPlaylist(final Playlist playlist, final int maxHistorySize) {
        if (playlist == null || playlist.getUrl() == null) {
            setCurrentPlaylistUrl(null);
            return;
        }

        setCurrentPlaylistUrl(playlist.getUrl());

        new Thread("saveRecentPlaylist") {
            @Override
            public void run() {
                saveRecent(RecentPlaylists.this, playlist, maxHistorySize);
            }
        }.start();
    }

    public void setCurrentPlaylistUrl(String url) {
        AppPreferences.getInstance(context).setChannelsUrl(url);
    }

    /**
     * Failures are logged, not thrown, so callers continue even if trimming fails.
     */
    public void truncateHistory(int maxHistorySize) {
        if (maxHistorySize == -1)
            return;

        try {
            // Keeps the maxHistorySize most recently accessed rows; 0 deletes all rows.
            String where = maxHistorySize > 0
                    ? "_id IN (SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT -1 OFFSET "
                    + String.valueOf(maxHistorySize) + ")"
                    : null;
            contentResolver.delete(playlistsUri, where, null);
        } catch (RuntimeException re) {
            AppLogger.getInstance().logError(TAG, "truncateHistory failed", re);
        }
    }

    /**
     * Updates playlist asynchronously.
     * @param id - ID in database
     * @param playlist - new playlist values
     * @param resetIfNeeded - if true, the playlist update time is reset.
     */
    public void updatePlaylist(final long id, final Playlist playlist, final boolean resetIfNeeded) {
        new Thread("updatePlaylist") {
            @Override
            public void run() {
                // The update targets the row Uri, so no selection is needed.
                Uri recentPlaylist = ContentUris.withAppendedId(playlistsUri, id);
                ContentValues values = new ContentValues();
                values.put("playlist_url", playlist.getUrl());
                values.put("name", playlist.getName());

                CatchupInfo catchupInfo = playlist.getCatchup();
                if (catchupInfo != null) {
                    values.put("catchup_type", catchupInfo.getType().getId());
                    values.put("catchup_template", catchupInfo.getTemplate());
                    values.put("catchup_days", catchupInfo.getDays());
                } else {
                    // A null catchup clears type and template and sets days to 0, the same values
                    // saveRecent stores.
                    values.put("catchup_type", (Integer) null);
                    values.put("catchup_template", (String) null);
                    values.put("catchup_days", 0);
                }

                if (resetIfNeeded)
                    values.put("update_time", 0);

                contentResolver.update(recentPlaylist, values, null, null);
            }
        }.start();
    }
}
