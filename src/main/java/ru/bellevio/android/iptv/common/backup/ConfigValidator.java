/*
 * Imports a parsed backup into the app's stores. Playlists are added through the content provider,
 * skipping URLs already present, with their access times shifted by an offset picked from the
 * import mode. The current playlist may then be set and the history trimmed. Playlist references,
 * categories, proxies, the proxy-use flag and favourite channels follow in that fixed order.
 * Changes are written as they go, so a failure part way leaves the earlier sections applied.
 */
package ru.bellevio.android.iptv.common.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import lib.iptv.core.catchup.ImportMode;
import lib.iptv.core.config.ParsedConfig;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.loader.ChannelsLoadTask;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.FilePicker;

/**
 * Holds the context used for every resolver and preference call, and the history limit applied
 * after the playlist import.
 */
public class ConfigValidator {

    private final Context context;
    /**
     * History limit passed in by the caller; -1 means no trimming.
     */
    private final int historySize;

    public ConfigValidator(Context context, int historySize) {
        this.context = context;
        this.historySize = historySize;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private long getMaxAccessTime() {
        // Stays -1 only when the query returns no cursor.
        long maxAccessTime = -1;
        Uri playlistsUri = ProviderUris.get().getPlaylistsUri();
        Cursor maxTimeCursor = context.getContentResolver().query(playlistsUri, new String[] {
                "max(playlist_access_time) as max_access_time" },
                null,
                null, null);
        if (maxTimeCursor != null) {
            try {
                // The aggregate query yields a single row, so the value is read from the first row
                // without looping.
                maxTimeCursor.moveToFirst();
                maxAccessTime = maxTimeCursor.getLong(maxTimeCursor
                        .getColumnIndex("max_access_time"));
            } finally {
                maxTimeCursor.close();
            }
        }
        return maxAccessTime;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public boolean apply(ParsedConfig config, int importMode) {
        boolean configChanged = false;
        long offset = 0;
        //Import playlists
        if (!config.getPlaylists().isEmpty()) {
            switch (importMode) {
                case 1:
                    // shift imported access times so they are newer than the existing ones
                    offset = getMaxAccessTime() - config.getMaxAccessTime();
                    if (offset >= 0)
                        offset++;
                    else
                        offset = 0;
                    break;
                case 2:
                    // shift imported access times so they are older than the existing ones
                    long minAccessTime = config.getMinAccessTime();
                    long existingMinAccessTime = -1;
                    Uri playlistsUri = ProviderUris.get().getPlaylistsUri();
                    Cursor cursor = context.getContentResolver().query(
                            playlistsUri,
                            new String[] { "min(playlist_access_time) as min_access_time" }, null, null, null);
                    if (cursor != null) {
                        try {
                            cursor.moveToFirst();
                            existingMinAccessTime = cursor.getLong(cursor
                                    .getColumnIndex("min_access_time"));
                        } finally {
                            cursor.close();
                        }
                    }
                    offset = minAccessTime - existingMinAccessTime;
                    if (offset >= 0)
                        offset = -(offset + 1);
                    else
                        offset = 0;
                    break;
            }
            for (ParsedConfig.PlaylistEntry entry : config.getPlaylists()) {
                Cursor cursor = null;
                // Stays true when the query returns no cursor, so such an entry is inserted
                // without a duplicate check.
                boolean canAddRecord = true;
                try {
                    Uri playlists = ProviderUris.get().getPlaylistsUri();
                    cursor = context.getContentResolver().query(playlists,
                            new String[] { "_id" }, "playlist_url=?",
                            new String[] { entry.getUrl() }, null);
                    if (cursor != null) {
                        // A matching playlist_url means the playlist already exists; it is left
                        // unchanged, and its imported fields are not applied.
                        canAddRecord = cursor.getCount() <= 0;
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                if (canAddRecord) {
                    Uri uri = ProviderUris.get().getPlaylistsUri();
                    ContentValues values = new ContentValues();
                    values.put("name", entry.getName());
                    values.put("playlist_url", entry.getUrl());
                    // The same offset is added to every entry, so the order among the imported
                    // playlists is kept.
                    values.put("playlist_access_time", entry.getAccessTime() + offset);

                    int type = entry.getCatchupType();
                    // -1 in the backup is replaced by the autodetect mode's id before the
                    // positive-type test.
                    if (type == -1) {
                        type = ImportMode.AUTODETECT.getId();
                    }
                    // Catchup columns are written only for a positive type; other types leave them
                    // unset on the new row.
                    if (type > 0) {
                        values.put("catchup_type", type);
                        values.put("catchup_template", entry.getCatchupTemplate());
                        values.put("catchup_days", entry.getCatchupDays());
                    }

                    context.getContentResolver().insert(uri, values);
                    configChanged = true;
                }
            }

            RecentPlaylists recentPlaylists = RecentPlaylists.getInstance(context);
            // Runs only when no playlist is current. The entry's time as inserted, with the
            // offset, is compared with the newest time now in the table.
            if (recentPlaylists.getCurrentPlaylistUrl() == null) {
                // Read after all inserts, so it reflects the newest time in the table including
                // the rows just added.
                long newPlaylistAccessTime = getMaxAccessTime();
                for (ParsedConfig.PlaylistEntry playlistEntry : config.getPlaylists()) {
                    // The first entry whose shifted time equals the table maximum becomes current;
                    // if none matches, no current playlist is set.
                    if (playlistEntry.getAccessTime() + offset == newPlaylistAccessTime) {
                        recentPlaylists.setCurrentPlaylistUrl(playlistEntry.getUrl());
                        break;
                    }
                }
            }

            // Trims the history to historySize + 1 rows once all entries are inserted; -1 keeps all.
            recentPlaylists.truncateHistory(historySize == -1 ? -1 : historySize + 1);
        }

        // Import the EPG sources.
        for (ParsedConfig.PlaylistRef playlistRef : config.getPlaylistRefs()) {
            // Each reference's content is parsed and imported quietly, keeping its active flag.
            FilePicker.instance
                    .importPlaylistQuietly(context, ChannelsLoadTask.parse(playlistRef.getContent()), playlistRef.isActive());
            configChanged = true;
        }

        // Import categories
        for (ParsedConfig.CategoryEntry entry : config.getCategories()) {
            ContentValues values = new ContentValues();
            values.put("title", (String) null);
            values.put("parental_control", Boolean.FALSE);
            ContentResolver contentResolver = context.getContentResolver();
            // Update-then-insert: a new category row is inserted only when the update matched no
            // row.
            if (contentResolver.update(ProviderUris.get().getCategoriesUri(), values, "title=?", new String[] { null }) == 0) {
                contentResolver.insert(ProviderUris.get().getCategoriesUri(), values);
            }
            configChanged = true;
        }

        //Import proxy settings
        for (ParsedConfig.ProxyEntry proxyEntry : config.getProxies()) {
            // Only types 0 and 1 are accepted; any other type adds a warning and the entry is
            // skipped without inserting.
            if (proxyEntry.getType() != 1
                && proxyEntry.getType() != 0) {
                config.addWarning("WARNING_NO_UNKNOWN_PROXY_TYPE");
                continue;
            }
            long proxyId = CommonUtils.insertProxy(
                    context,
                    proxyEntry.getName(),
                    proxyEntry.getHost(),
                    proxyEntry.getPort(),
                    proxyEntry.getType()
            );

            // Read again for each entry, so settings saved for one proxy can change how later
            // entries are handled.
            long appProxyId = CommonUtils.getProxyId(context);
            String appProxyIpAddress = AppPreferences.getInstance(context).getProxyIpAddress();
            int appPort = AppPreferences.getInstance(context).getProxyPort();

            // When the app has no proxy selected (id 0), an active imported proxy becomes the
            // app's proxy.
            if (appProxyId == 0L && proxyEntry.isActive()) {
                CommonUtils.saveProxySettings(
                        context,
                        proxyId,
                        proxyEntry.getHost(),
                        proxyEntry.getPort(),
                        proxyEntry.getType()
                );
            } else if (proxyEntry.getHost().equals(appProxyIpAddress) && proxyEntry.getPort() == appPort) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                preferences.edit().putLong("proxy_id", proxyId).apply();
            }
            configChanged = true;
        }

        //Proxy settings
        if (config.isProxyEnabled()) {
            AppPreferences.getInstance(context).setProxyUse(true);
        }

        //Import favorites
        int nextSortId = new DatabaseWriter(context).getNextSortId();
        for (ParsedConfig.ChannelEntry channelEntry : config.getChannels()) {
            // Imported sort ids are placed after the existing ones. For example, with next sort id
            // 10, an entry with sortId 3 is stored at 13.
            DatabaseWriter.setFavoriteChannel(context, channelEntry.name, channelEntry.url, channelEntry.favorite, nextSortId + channelEntry.sortId);
            configChanged = true;
        }

        return configChanged;
    }
}
