/*
 * Opens iptv.db at schema version 29 and brings older databases forward to it. The switch in
 * onUpgrade has no break statements: control enters at the case equal to oldVersion and falls
 * through every later case until the return in case 28. Each case therefore holds one version
 * step, and the steps run in ascending order. createTables moves a playlist URL kept in shared
 * preferences into the playlists table. onOpen enables foreign-key enforcement on writable
 * connections. Some steps also read or clear shared preferences, or query the tvg content
 * provider.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

import generated.helper.content.values.ContentValuesHelper;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.tvg.provider.TvgContract;

public class IptvDatabaseHelper extends SchemaOpenHelper {

    private final Context context;

    public IptvDatabaseHelper(Context context) {
        // Version 29 follows the last step, case 28; a database already at 29 or above runs no
        // case at all.
        super(context, "iptv.db", null, 29);
        this.context = context;
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        // transform old channels url into playlist table storage
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // The row is written only when the old preference key exists, and the current time is used
        // as its access time. The key itself is left in preferences.
        String channelsUrl = preferences.getString("channels_url", null);
        if (channelsUrl != null) {
            ContentValues values = ContentValuesHelper.singleValue("playlist_url", channelsUrl);
            values.put("playlist_access_time", System.currentTimeMillis());
            db.insert("playlists", null, values);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The code of this mode is written into catchup_type for all existing playlists in step 19
        // and for all existing channels in step 20.
        ImportMode playlistImportMode = ImportMode.AUTODETECT;

        // Example: with oldVersion 26, cases 26, 27 and 28 run in that order, and the return then
        // ends the upgrade.
        switch (oldVersion)
        {
            case 0:
                db.execSQL("CREATE TABLE playlists (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "playlist_url TEXT NOT NULL," +
                        "playlist_access_time INTEGER NOT NULL," +
                        "UNIQUE (playlist_url) ON CONFLICT REPLACE)");

                // Only a database starting at version 0 gets tvg_sources from this step. For
                // databases entering at 3 to 6, the IF NOT EXISTS form below supplies the table.
                db.execSQL("CREATE TABLE tvg_sources (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "url TEXT NOT NULL," +
                        "type INTEGER NOT NULL," +
                        "enabled INTEGER NOT NULL," +
                        "playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE," +
                        "UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)");

            case 1:
                db.execSQL("CREATE TABLE tvg_urls (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "tvg_url TEXT NOT NULL," +
                        "UNIQUE (tvg_url) ON CONFLICT REPLACE)");

            case 2:
                db.execSQL("CREATE TABLE custom_logos (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "name TEXT NOT NULL,"+
                        "uri TEXT NOT NULL,"+
                        "UNIQUE (name) ON CONFLICT REPLACE)");

            case 3:
            case 4:
            case 5:
            case 6:
                // For old versions 3 to 6, channels is dropped and recreated, so any channel rows
                // that existed are discarded.
                db.execSQL("DROP TABLE IF EXISTS channels");

                db.execSQL("CREATE TABLE channels (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "url TEXT NOT NULL," +
                    "number INTEGER NOT NULL," +
                    "name TEXT NOT NULL," +
                    "category TEXT," +
                    "logo TEXT," +
                    "tvg_id TEXT," +
                    "tvg_name TEXT," +
                    "tvg_shift INTEGER NOT NULL," +
                    "normalized_name TEXT)");
                    
                db.execSQL("CREATE TABLE IF NOT EXISTS tvg_sources (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "url TEXT NOT NULL," +
                    "type INTEGER NOT NULL," +
                    "enabled INTEGER NOT NULL," +
                    "playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE," +
                    "UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)");

            case 7:
                db.execSQL("ALTER TABLE playlists ADD COLUMN name TEXT");

            case 8:
                // Create channel_preferences table
                db.execSQL("CREATE TABLE channel_preferences (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "channel_name TEXT NOT NULL COLLATE NOCASE," +
                        "logo_uri TEXT," +
                        "favorite INTEGER)");

                // Migrate data from custom_logos
                db.beginTransaction();

                // The copy and the drop share one transaction. If either fails, both roll back and
                // the exception ends the upgrade, leaving custom_logos in place.
                try {
                    db.execSQL("INSERT INTO channel_preferences (channel_name, logo_uri) SELECT name, uri FROM custom_logos");
                    db.execSQL("DROP TABLE custom_logos");
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }

            case 9:
                db.execSQL("ALTER TABLE channels ADD COLUMN "+"playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE");

                // Channels without a playlist are given the most recently accessed playlist. When
                // playlists is empty, the subquery yields NULL and they stay NULL.
                db.execSQL("UPDATE channels SET playlist_id="+
                        "(SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT 1) " +
                        "WHERE playlist_id IS NULL");

                // Make tvg_sources "uniq" for playlist_id
                db.beginTransaction();

                try {
                    // The table is rebuilt by rename, create, copy and drop because SQLite's ALTER
                    // TABLE cannot change constraints. The copied rows do not carry playlist_id,
                    // so all of them end up with NULL there.
                    db.execSQL("ALTER TABLE tvg_sources RENAME TO tvg_sources_old");

                    db.execSQL("CREATE TABLE tvg_sources (" +
                               "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                               "url TEXT NOT NULL," +
                               "type INTEGER NOT NULL," +
                               "enabled INTEGER NOT NULL," +
                               "playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE," +
                               "UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)");

                    db.execSQL("INSERT INTO tvg_sources(url,type,enabled) " +
                                "SELECT url,type,enabled FROM tvg_sources_old");
                    db.execSQL("DROP TABLE tvg_sources_old");
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }

            case 10:
            case 11:

                // IF NOT EXISTS is used because versions 10 and 11 enter at the same point.
                db.execSQL("CREATE TABLE IF NOT EXISTS udp_proxies (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT," +
                        "host TEXT NOT NULL," +
                        "port INTEGER NOT NULL," +
                        "type INTEGER NOT NULL, " +
                        "UNIQUE (host,port) ON CONFLICT REPLACE" +
                        ")");

                AppPreferences appPreferences = AppPreferences.getInstance(context);
                String proxyAddress = appPreferences.getProxyIpAddress();
                int proxyPort = appPreferences.getProxyPort();
                int proxyType = appPreferences.getProxyType();

                // Proxy settings are moved only when an address is set and the port is not
                // negative.
                if (!TextUtils.isEmpty(proxyAddress) && (proxyPort >= 0)) {
                    ContentValues contentValues = ContentValuesHelper.singleValue("host", proxyAddress);
                    contentValues.put("port", proxyPort);
                    contentValues.put("type", proxyType);
                    // db.insert returns -1 when it fails, and that id would then be stored as
                    // proxy_id.
                    long proxyId = db.insert("udp_proxies", null, contentValues);
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putLong("proxy_id", proxyId).apply();
                }

                db.execSQL("ALTER TABLE channels ADD COLUMN http_user_agent TEXT");

            case 12:
                ContentValues values = new ContentValues();
                // Example trace: a source with a NULL playlist_id becomes -1 here. If its type is
                // 2, step 21 sets it back to NULL. Step 25 then maps any remaining NULL or -1 to
                // 1.
                values.put("playlist_id", -1);
                db.update(
                        "tvg_sources",
                        values,
                        "playlist_id is NULL",
                        null);

            case 13:
                db.execSQL("ALTER TABLE channel_preferences ADD COLUMN parental_control INTEGER");

            case 14:
                db.execSQL("CREATE TABLE video_preferences (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "url TEXT NOT NULL COLLATE NOCASE," +
                        "codec INTEGER," +
                        "aspect_ratio INTEGER," +
                        "audio_track INTEGER," +
                        "subtitles_track INTEGER)");

            case 15:
                db.execSQL(
                        "ALTER TABLE playlists ADD COLUMN update_time INTEGER NOT NULL DEFAULT 0");

            case 16:
                db.execSQL("CREATE TABLE channel_preferences_by_url (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "channel_url TEXT," +
                        "favorite INTEGER," +
                        "sort_id INTEGER DEFAULT NULL," +
                        "UNIQUE (channel_url) ON CONFLICT REPLACE)");

                db.execSQL("ALTER TABLE channel_preferences ADD COLUMN sort_id INTEGER DEFAULT NULL");

            case 17:
                // codec value 2 became 3.
                db.execSQL("UPDATE video_preferences SET codec=3 WHERE codec=2");
                // Every audio track index moves down by one (3 becomes 2); rows where audio_track
                // is NULL stay NULL.
                db.execSQL("UPDATE video_preferences SET audio_track=audio_track-1");

            case 18:
                db.execSQL("ALTER TABLE video_preferences ADD COLUMN chromecast_codec INTEGER");

            case 19:
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_type INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_template TEXT");
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_days INTEGER DEFAULT 0");
                db.execSQL("UPDATE playlists SET catchup_type = " + playlistImportMode.getCode());

            case 20:
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_type INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_template TEXT");
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_days INTEGER DEFAULT 0");
                db.execSQL("UPDATE channels SET catchup_type = " + playlistImportMode.getCode());

            case 21:
                ContentValues values_v21 = new ContentValues();
                // The Long cast picks the put overload that stores a SQL NULL. The selection args
                // are the strings "2" and "-1".
                values_v21.put("playlist_id", (Long) null);
                db.update(
                        "tvg_sources",
                        values_v21,
                        "type=? AND playlist_id=?",
                        new String[] {String.valueOf(2), String.valueOf(-1)});

            case 22:
                // Add last updated column
                db.execSQL(
                        "ALTER TABLE tvg_sources ADD COLUMN last_updated INTEGER NOT NULL DEFAULT 0");

                // Take previous tvg last_modified
                Cursor modified = null;
                try {
                    // The old last_modified values are read from the tvg provider during the
                    // upgrade. Any Throwable is swallowed, so on failure last_updated keeps its
                    // default of 0.
                    modified = context.getContentResolver().query(
                            TvgContract.EpgSqlUriBuilder.getSourcesUri(),
                            new String[]{"url", "last_modified"},
                            null,
                            null,
                            null);

                    if (modified != null) {
                        int urlIndex = modified.getColumnIndexOrThrow("url");
                        int lastModifiedIndex = modified.getColumnIndexOrThrow("last_modified");
                        while (modified.moveToNext()) {
                            String url = modified.getString(urlIndex);
                            long lastModified = modified.getLong(lastModifiedIndex);
                            ContentValues value = new ContentValues();
                            value.put("last_updated", lastModified);
                            // Matching is by url alone, so every tvg_sources row with that url
                            // receives the value, whatever its playlist_id.
                            db.update(
                                    "tvg_sources",
                                    value,
                                    "url=?",
                                    new String[]{url});
                        }
                    }
                } catch (Throwable e) {
                    // the upgrade goes on without the previous values
                } finally {
                    // The cursor is closed on every path, including after a swallowed error.
                    if (modified != null)
                        modified.close();
                }

            case 23:
                db.execSQL("UPDATE channels SET tvg_name=name WHERE tvg_name IS NULL");

            case 24:
                db.execSQL("ALTER TABLE video_preferences ADD COLUMN scale INTEGER NOT NULL DEFAULT 100");

            case 25:
                // First, missing or -1 playlist ids are mapped to 1; then rows whose playlist does
                // not exist are deleted. Example: if playlists holds only _id 3, a channel with -1
                // becomes 1 and is then deleted.
                db.execSQL("UPDATE channels SET playlist_id=1" +
                        " WHERE playlist_id IS NULL OR playlist_id=-1");
                db.execSQL("UPDATE tvg_sources SET playlist_id=1" +
                        " WHERE playlist_id IS NULL OR playlist_id=-1");

                db.execSQL("DELETE FROM channels WHERE " +
                        "playlist_id NOT IN (" +
                        "SELECT _id FROM playlists)");

                // The NULL check keeps rows whose playlist_id is still NULL out of this delete.
                db.execSQL("DELETE FROM tvg_sources WHERE "+
                        "playlist_id IS NOT NULL AND " +
                        "playlist_id NOT IN (" +
                        "SELECT _id FROM playlists)");

            case 26:

                db.execSQL(
                        "CREATE INDEX tvg_sources_index ON tvg_sources(playlist_id)");

                db.execSQL(
                        "CREATE INDEX channels_index ON channels(playlist_id)");

            // Categories are built from the distinct channels.category texts. The
            // channel-to-category links are then filled by joining on exact title equality. Only
            // after that is channels.category cleared, so the join must come before the clearing.
            case 27:
                // categories table
                db.execSQL("CREATE TABLE categories ("+
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "title TEXT NOT NULL," +
                        "parental_control INTEGER," +
                        "UNIQUE (title) ON CONFLICT REPLACE)");

                // channel_categories table
                db.execSQL("CREATE TABLE channel_categories (" +
                        "channel_id INTEGER REFERENCES channels(_id) ON DELETE CASCADE," +
                        "category_id INTEGER REFERENCES categories(_id)," +
                        "UNIQUE (channel_id,category_id) ON CONFLICT REPLACE)"
                );

                // indices creation
                db.execSQL("CREATE INDEX categories_index ON categories(title)");

                db.execSQL("CREATE INDEX channel_categories_cahnnel_index ON channel_categories(channel_id)");

                db.execSQL("CREATE INDEX channel_categories_category_index ON channel_categories(category_id)");

                // transfer categories from channels
                db.execSQL("INSERT INTO categories(title) " +
                        "SELECT DISTINCT(category) FROM channels WHERE category IS NOT NULL");

                // transfer parental control from preferences
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Example: with locked {"News", "Kids"} and only News present, News is updated and
                // ('Kids',1) is queued for insertion. Each title is quoted by sqlEscapeString
                // before being placed in the SQL text.
                Set<String> locked = preferences.getStringSet(
                        "parental_control_locked_categories", Collections.<String>emptySet());
                ContentValues parentalControl = new ContentValues();
                parentalControl.put("parental_control", true);

                StringBuilder insertCategories = new StringBuilder();
                for (String category : locked) {
                    int count = db.update(
                            "categories",
                            parentalControl,
                            "title=?",
                            new String[]{category});

                    if (count <= 0) {
                        if (insertCategories.length() > 0)
                            insertCategories.append(",");
                        insertCategories.append("(").append(DatabaseUtils.sqlEscapeString(category)).append(",1)");
                    }
                }
                // All the missing titles go in as one multi-row VALUES insert. The preference key
                // is removed only in this branch, that is, only when at least one title was
                // inserted.
                if (insertCategories.length() > 0) {
                    db.execSQL("INSERT INTO categories(title, parental_control) " +
                                "VALUES " + insertCategories
                    );

                    preferences.edit()
                            .remove("parental_control_locked_categories")
                            .apply();
                }

                // transfer channel category relations
                db.execSQL("INSERT INTO channel_categories " +
                        "SELECT channels._id, categories._id " +
                            "FROM channels " +
                            "JOIN categories ON channels.category=categories.title"
                );

                // clear channels.category
                db.execSQL("UPDATE channels SET category = null");

            case 28:
                // The upgrade stops here after the final step; newVersion is not consulted
                // anywhere in the switch.
                db.execSQL("ALTER TABLE tvg_sources ADD COLUMN source TEXT");
                return;

        }

    }

}
