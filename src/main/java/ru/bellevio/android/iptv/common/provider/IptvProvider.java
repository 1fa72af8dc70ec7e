/*
 * Serves the app's SQLite database, opened through IptvDatabaseHelper, as a ContentProvider: a
 * UriMatcher built in onCreate maps each URI to a numeric code, and query, insert, update and
 * delete choose a table, join or selection for each code. Channel rows come from a join of
 * channels with preference, category and video preference tables, and favorites are matched by
 * channel name or by URL depending on an AppPreferences setting that is read on every call.
 * attachInfo stores the authority and IptvContract.uris before the framework calls onCreate, and
 * writes use those URIs to notify the changed URI, plus the channels URI when a joined table
 * changed.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class IptvProvider extends ContentProvider {

    /**
     * Maps each public channel column to its qualified expression over the join built in query;
     * replaceAliases also reads it to rewrite selections and sort orders.
     */
    private static final Map<String, String> channelProjection;
    /**
     * Characters that may directly precede an alias for replaceAliases to treat it as a whole
     * word; the start of the expression also counts.
     */
    private static final Set<Character> prefixChars = new HashSet<>(Arrays.asList(' ', '('));
    /**
     * Characters that may directly follow an alias for it to count as a whole word; the end of the
     * expression also counts.
     */
    private static final Set<Character> terminatorChars = new HashSet<>(Arrays.asList(' ', ')', '=', ','));
    private static final Map<String, String> categoryProjection;
    /**
     * Set from the provider info in attachInfo and null until then; because it is static, every
     * instance shares it.
     */
    private static String authority = null;

    /**
     * Restricts a single-item URI to its row: the second path segment, numeric because the
     * matching patterns end in #, becomes an _id test placed before any caller selection, so
     * tvg_sources/5 with selection "x=1" gives "_id = 5 AND x=1".
     */
    private static String buildIdSelection(@Nullable String selection, Uri uri) {
        String idSelection = "_id = " + uri.getPathSegments().get(1);
        return selection != null ?
                idSelection + " AND " + selection :
                idSelection;
    }

    static
    {
        Map<String, String> channelMap = new LinkedHashMap<>();
        channelMap.put("_id", "channels._id");
        channelMap.put("playlist_id", "channels.playlist_id");
        channelMap.put("url", "channels.url");
        channelMap.put("number", "channels.number");
        channelMap.put("name", "channels.name");
        // A logo URI stored in the name-keyed preferences overrides the playlist's logo whenever
        // it is not NULL.
        channelMap.put("logo", "IFNULL (channel_preferences_other.logo_uri,channels.logo) AS logo");
        channelMap.put("tvg_id", "channels.tvg_id");
        channelMap.put("tvg_name", "channels.tvg_name");
        channelMap.put("tvg_shift", "channels.tvg_shift");
        channelMap.put("http_user_agent", "channels.http_user_agent");
        // favorite and sort_id come from the favorites join, which query keys by name or by URL,
        // while logo and parental_control always come from the name-keyed join.
        channelMap.put("favorite", "channel_preferences_favorites.favorite");
        channelMap.put("parental_control", "channel_preferences_other.parental_control");
        channelMap.put("sort_id", "channel_preferences_favorites.sort_id");
        channelMap.put("codec", "video_preferences.codec");
        channelMap.put("chromecast_codec", "video_preferences.chromecast_codec");
        channelMap.put("aspect_ratio", "video_preferences.aspect_ratio");
        channelMap.put("scale", "video_preferences.scale");
        channelMap.put("audio_track", "video_preferences.audio_track");
        channelMap.put("subtitles_track", "video_preferences.subtitles_track");
        channelMap.put("catchup_type", "channels.catchup_type");
        channelMap.put("catchup_template", "channels.catchup_template");
        channelMap.put("catchup_days", "channels.catchup_days");
        // Aliased with AS so the result column keeps the public name; replaceAliases strips the AS
        // part before using this in a WHERE or ORDER BY.
        channelMap.put("category_parental_control", "categories.parental_control AS category_parental_control");
        channelMap.put("category", "categories.title AS category");

        channelProjection = channelMap;

        Map<String, String> categoryMap = new LinkedHashMap<>();
        categoryMap.put("_id", "categories._id");
        categoryMap.put("title", "categories.title");
        categoryMap.put("parental_control", "categories.parental_control");
        // Counts channels per category; query groups by categories._id for this URI, so each
        // category yields one row.
        categoryMap.put("channels_count", "COUNT(channels._id) AS channels_count");

        categoryProjection = categoryMap;
    }

    /**
     * Created in onCreate; codes such as 101, 301, 1001 and 1101 address one row by the numeric id
     * in the path.
     */
    private UriMatcher uriMatcher;
    private IptvDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {

        dbHelper = new IptvDatabaseHelper(getContext());

        // Reads the static authority that attachInfo set before the framework invoked onCreate.
        String authority = getAuthority();
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "playlists", 100);
        matcher.addURI(authority, "playlists/#", 101);
        matcher.addURI(authority, "tvg_urls", 200);
        matcher.addURI(authority, "channels", 300);
        matcher.addURI(authority, "channels/#", 301);
        matcher.addURI(authority, "categories", 400);
        matcher.addURI(authority, "channel_preferences", 500);
        matcher.addURI(authority, "channel_preferences_import_export", 501);
        matcher.addURI(authority, "video_preferences", 600);
        matcher.addURI(authority, "tvg_sources", 1000);
        matcher.addURI(authority, "tvg_sources/#", 1001);
        matcher.addURI(authority, "udp_proxies", 1100);
        matcher.addURI(authority, "udp_proxies/#", 1101);
        matcher.addURI(authority, "preferences", 1200);

        uriMatcher = matcher;
        return true;
    }

    // Replaces projection aliases in a selection or sort order by the underlying column expressions
    static String replaceAliases(String expression) {
        if (expression != null) {
            final String[] aliases = {
                    "favorite",
                    "sort_id",
                    "parental_control",
                    "category",
                    "category_parental_control"
            };
            // Example: "category = ? AND favorite = 1" first becomes "category = ? AND
            // channel_preferences_favorites.favorite = 1", then "categories.title = ? AND
            // channel_preferences_favorites.favorite = 1".
            for (String alias : aliases) {
                String column = channelProjection.get(alias);
                if (column != null) {
                    // WHERE and ORDER BY clauses cannot contain an AS clause, so only the
                    // expression before it is substituted.
                    int index = column.indexOf(" AS ");
                    if (index == -1) {
                        index = column.indexOf(" as ");
                    }
                    if (index != -1) {
                        column = column.substring(0, index);
                    }
                    index = expression.indexOf(alias);
                    while (index != -1) {
                        int end = index + alias.length();
                        // Only whole words are replaced, so category_parental_control is matched
                        // neither as category (followed by '_') nor as parental_control (preceded
                        // by '_').
                        if ((index == 0 || prefixChars.contains(expression.charAt(index-1))) &&
                            (end == expression.length() || terminatorChars.contains(expression.charAt(end)))) {
                            expression = expression.substring(0, index) + column + expression.substring(end);
                            // Resumes the search after the inserted text, so the alias inside the
                            // replacement, preceded by '.', is not rewritten again.
                            end = index + column.length();
                        }
                        index = expression.indexOf(alias, end);
                    }
                }
            }
        }

        return expression;
    }

    /**
     * Returns the helper's writable database to callers outside the CRUD methods.
     */
    public SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * The static authority and IptvContract.uris are set before super.attachInfo, which invokes
     * onCreate, so onCreate and later notifications can read them.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        IptvContract.uris = new ProviderUris(authority);
        super.attachInfo(context, info);
    }

    public static String getAuthority() {
        return authority;
    }

    /**
     * Every table-backed result gets the request URI as its notification URI; the import/export
     * and preferences branches return early without one.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] strings, String selection, String[] args, String sortOrder) {
        System.currentTimeMillis();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Context context = getContext();

        switch (uriMatcher.match(uri)) {
            case 100:
                qb.setTables("playlists");
                // Hides the placeholder playlist that insertImportPlaylist creates.
                qb.appendWhere("playlist_url!=\"@import@\"");
                break;
            case 101:
                qb.setTables("playlists");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 200:
                qb.setTables("tvg_urls");
                break;
            case 300:
            case 301: {
                // The setting decides whether favorite and sort_id join on channel name or on URL,
                // both compared case-insensitively.
                boolean isMatchByName = AppPreferences.getInstance(context).isMatchFavoritesByName();
                qb.setTables("channels" + (isMatchByName ?
                        " LEFT OUTER JOIN channel_preferences AS channel_preferences_favorites ON (channels.name=channel_preferences_favorites.channel_name COLLATE NOCASE)" :
                        " LEFT OUTER JOIN channel_preferences_by_url AS channel_preferences_favorites ON (channels.url=channel_preferences_favorites.channel_url COLLATE NOCASE)") +
                        (" LEFT OUTER JOIN channel_categories ON (channels._id=channel_categories.channel_id)") +
                        (" LEFT OUTER JOIN categories ON (categories._id=channel_categories.category_id)") +
                        (" LEFT OUTER JOIN channel_preferences AS channel_preferences_other ON (channels.name=channel_preferences_other.channel_name COLLATE NOCASE)") +
                        (" LEFT OUTER JOIN video_preferences ON (channels.url=video_preferences.url COLLATE NOCASE)"));
                // The projection map rewrites only the requested columns, so aliases in the
                // selection and sort order are rewritten separately.
                qb.setProjectionMap(channelProjection);
                selection = replaceAliases(selection);
                sortOrder = replaceAliases(sortOrder);

                if (uriMatcher.match(uri) == 301) {
                    qb.appendWhere("channels._id=" + uri.getPathSegments().get(1));
                }
                // A channel in several categories gets one joined row per category; grouping by
                // channel id keeps one row per channel.
                groupBy = "channels._id";
            }
            break;
            case 500:
            case 501: {
                if (uriMatcher.match(uri) == 501) {
                    // Merges both favorite tables, and each row leaves NULL in the key column it
                    // lacks; UNION also drops identical rows.
                    String sql = "SELECT channel_name, NULL AS channel_url,favorite,sort_id FROM channel_preferences UNION SELECT NULL AS channel_name,channel_url,favorite,sort_id FROM channel_preferences_by_url";
                    if (selection != null) {
                        // Compiling and at once closing the statement makes an invalid caller
                        // selection throw here, before the wrapped query is built and run.
                        db.compileStatement("SELECT * FROM (" + sql + ") WHERE " + selection).close();
                        sql = "SELECT * FROM (" + sql + ") WHERE (" + selection + ")";
                    }
                    return db.rawQuery(sql, args);
                }
                String channel_preferences = "channel_preferences";
                // Any selection text containing channel_url reads the URL-keyed table; every other
                // selection, null included, reads the name-keyed one.
                qb.setTables(selection != null && selection.contains("channel_url") ? "channel_preferences_by_url" : channel_preferences);
            }
            break;
            case 400:
                qb.setTables("channels" +
                        " JOIN channel_categories ON (channels._id=channel_categories.channel_id)" +
                        " JOIN categories ON (categories._id=channel_categories.category_id)");
                qb.setProjectionMap(categoryProjection);
                groupBy = "categories._id";
                // The caller's sort order is discarded for categories.
                sortOrder = "channel_categories.channel_id";
                break;
            case 1000:
                qb.setTables("tvg_sources");
                break;
            case 1100:
                qb.setTables("udp_proxies");
                break;
            case 1200: {
                // Built from AppPreferences and CommonUtils rather than the database: two rows
                // with ids 1 and 2, each value stored as its string form.
                MatrixCursor cursor = new MatrixCursor(IptvContract.ProviderColumns.PROJECTION);
                cursor.addRow(new Object[]{1, "proxy_use",
                        String.valueOf(AppPreferences.getInstance(context).isProxyUse())});
                cursor.addRow(new Object[]{2, "proxy_id",
                        String.valueOf(CommonUtils.getProxyId(context))});
                return cursor;
            }
            default:
                // Matched codes without a query branch, such as video_preferences or
                // tvg_sources/#, also end up here.
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        Cursor cr = qb.query(db, strings, selection, args, groupBy, null, sortOrder);
        cr.setNotificationUri(context.getContentResolver(), uri);
        return cr;
    }

    private void notifyUriChanged(Uri uri, int match) {
        getContext().getContentResolver().notifyChange(uri, null);
        // Channel queries join the preference and video preference tables, so changes to them also
        // notify observers of the channels URI.
        if (match == 500 ||
            match == 501 ||
            match == 600) {
            getContext().getContentResolver().notifyChange(IptvContract.uris.getChannelsUri(), null);
        }
        // Only tvg_sources/# also notifies the tvg URLs URI; writes through tvg_sources itself do
        // not.
        if (match == 1001) {
            getContext().getContentResolver().notifyChange(IptvContract.uris.getTvgUrls(), null);
        }
    }

    /**
     * Inserts one row and returns its URI with the new id appended, so id 7 under .../playlists
     * gives .../playlists/7; observers of the collection URI, not the item URI, are notified.
     * insertOrThrow throws on failure, and a non-positive id also ends in SQLException.
     */
    public Uri insertAndNotify(SQLiteDatabase db, String table, Uri uri, ContentValues values, boolean notifyPlaylist) {
        long id = db.insertOrThrow(table, null, values);

        if (id > 0) {
            Uri itemUri = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(uri, null);
            // Channel queries join the preference tables, as in notifyUriChanged.
            if (notifyPlaylist)
                getContext().getContentResolver().notifyChange(IptvContract.uris.getChannelsUri(), null);
            return itemUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Each supported code writes to one table, except channel_preferences, which may write to two.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);

        String table;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match) {
            case 100:
                table = "playlists";
                break;
            case 200:
                table = "tvg_urls";
                break;
            case 600:
                table = "video_preferences";
                break;
            case 1000:
                table = "tvg_sources";
                break;
            case 1100:
                table = "udp_proxies";
                break;
            case 500: {
                // Values may carry either key or both: each present key gets its own row in its
                // table with the other key removed. With neither key, nothing is inserted and null
                // is returned; with both, the URI of the name-keyed row is returned because that
                // row is inserted last.
                boolean byName = values.get("channel_name") != null;
                boolean byUrl = values.get("channel_url") != null;

                Uri notifyUri = null;
                if (byUrl) {
                    ContentValues urlValues = new ContentValues(values);
                    urlValues.remove("channel_name");
                    // Channels are notified here only when no name-keyed insert follows, which
                    // notifies them itself.
                    notifyUri = insertAndNotify(db, "channel_preferences_by_url", uri, urlValues, !byName);
                }
                if (byName) {
                    ContentValues nameValues = new ContentValues(values);
                    nameValues.remove("channel_url");
                    notifyUri = insertAndNotify(db, "channel_preferences", uri, nameValues, true);
                }

                return notifyUri;
            }
            case 501:
                table = values.get("channel_url") == null ? "channel_preferences" : "channel_preferences_by_url";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // Import/export and video preference inserts also notify channels, since channel queries
        // join those tables.
        return insertAndNotify(db, table, uri, values, match == 501 ||
                match == 600);
    }

    /**
     * Writes a favorite flag for one key: updates the row whose key column equals the key in
     * values, and inserts a row when favorite is true but no row matched. sort_id goes into the
     * update only if updateSortId is set, but into any insert whenever present. Example: favorite
     * true, sort_id 3, updateSortId false, no row for the key: the update sets favorite only and
     * hits 0 rows, so a row with the key, favorite and sort_id 3 is inserted and 1 is returned.
     * With favorite false and no row, 0 is returned.
     */
    private int updatePreference(SQLiteDatabase db, Uri uri, String table,
                                 String keyField, ContentValues values,
                                 Boolean favorite, boolean updateSortId) {
        String key = values.getAsString(keyField);
        ContentValues rowValues = new ContentValues();
        rowValues.put(keyField, key);
        rowValues.put("favorite", favorite);
        if (updateSortId) {
            Integer sortId = values.getAsInteger("sort_id");
            if (sortId != null)
                rowValues.put("sort_id", sortId);
        }
        int updated = db.update(table, rowValues, keyField + "=?", new String[]{key});
        // favorite is unboxed here, so it must be non-null; update calls this only after a null
        // check.
        if (favorite && updated == 0) {
            if (!updateSortId) {
                Integer sortId = values.getAsInteger("sort_id");
                if (sortId != null)
                    rowValues.put("sort_id", sortId);
            }
            if (db.insertOrThrow(table, null, rowValues) <= 0)
                throw new SQLException("Failed to insert row into " + uri);
            updated = 1;
        }
        return updated;
    }

    /**
     * Resolves a table and selection for each code, applies the update and notifies only if some
     * row changed.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        int matchUri = uriMatcher.match(uri);
        switch (matchUri) {
            case 100:
                table = "playlists";
                break;
            case 101:
                table = "playlists";
                selection = buildIdSelection(selection, uri);
                break;
            case 300:
                table = "channels";
                break;
            case 400:
                table = "categories";
                break;
            case 600:
                table = "video_preferences";
                break;
            case 1000:
                table = "tvg_sources";
                break;
            case 1001:
                table = "tvg_sources";
                selection = buildIdSelection(selection, uri);
                break;
            case 1100:
                table = "udp_proxies";
                break;
            case 1101:
                table = "udp_proxies";
                selection = buildIdSelection(selection, uri);
                break;
            case 500:
                // With a favorite flag, both preference tables are written, each for its own key,
                // and sort_id is updated only in the table the current matching setting uses; the
                // combined row count decides notification.
                boolean updateFavoritesByName = AppPreferences.getInstance(getContext()).isMatchFavoritesByName();
                Boolean favorite = values.getAsBoolean("favorite");
                if (favorite != null) {
                    count += updatePreference(db, uri, "channel_preferences",
                            "channel_name", values, favorite, updateFavoritesByName);
                    count += updatePreference(db, uri, "channel_preferences_by_url",
                            "channel_url", values, favorite, !updateFavoritesByName);
                    if (count > 0)
                        notifyUriChanged(uri, matchUri);
                    return count;
                } else {
                    // A sort_id-only update goes to the table the setting selects and replaces the
                    // caller's selection: selectionArgs must hold the channel name at index 0 and,
                    // when matching by URL, the URL at index 1.
                    Integer sortId = values.getAsInteger("sort_id");
                    if (sortId != null) {
                        table = updateFavoritesByName ? "channel_preferences" : "channel_preferences_by_url";
                        selection = (updateFavoritesByName ? "channel_name" : "channel_url") + "=?";
                        selectionArgs = new String[]{updateFavoritesByName ? selectionArgs[0] : selectionArgs[1]};
                        break;
                    }
                }
                // Without favorite or sort_id, the caller's selection runs against the name-keyed
                // table.
                table = "channel_preferences";
                break;
            case 501:
                table = values.get("channel_url") == null ? "channel_preferences" : "channel_preferences_by_url";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // count is still 0 on every path that reaches this line.
        count += db.update(table, values, selection, selectionArgs);
        if (count > 0)
            notifyUriChanged(uri, matchUri);

        return count;
    }

    /**
     * Supports only playlist, channel, video preference, tvg source and UDP proxy URIs; categories
     * and channel preferences throw.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        int matchUri = uriMatcher.match(uri);
        switch (matchUri) {
            case 100:
                table = "playlists";
                break;
            case 101:
                table = "playlists";
                selection = buildIdSelection(selection, uri);
                break;
            case 300:
                table = "channels";
                break;
            case 600:
                table = "video_preferences";
                break;
            case 1000:
                table = "tvg_sources";
                break;
            case 1001:
                table = "tvg_sources";
                selection = buildIdSelection(selection, uri);
                break;
            case 1100:
                table = "udp_proxies";
                break;
            case 1101:
                table = "udp_proxies";
                selection = buildIdSelection(selection, uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        int rows = db.delete(table, selection, selectionArgs);
        // Notifies even when no row was deleted. Playlists and channels are notified only for video
        // preference deletions that removed rows.
        getContext().getContentResolver().notifyChange(uri, null);
        if (matchUri == 600 && rows > 0) {
            getContext().getContentResolver().notifyChange(IptvContract.uris.getPlaylists(), null);
            getContext().getContentResolver().notifyChange(IptvContract.uris.getChannelsUri(), null);
        }

        return rows;
    }

    /**
     * Defers to ContentProvider's default, which inserts each value through insert, so each row
     * triggers its own notifications.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    /**
     * Only the listed codes have a MIME type; every other code, matched ones included, throws
     * UnsupportedOperationException.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 100:
                return "vnd.android.cursor.dir/vnd.iptv.playlist";
            case 101:
                return "vnd.android.cursor.item/vnd.iptv.playlist";
            case 200:
                return "vnd.android.cursor.dir/vnd.iptv.tvg_url";
            case 300:
                return "vnd.android.cursor.dir/vnd.iptv.channel";
            case 301:
                return "vnd.android.cursor.item/vnd.iptv.channel";
            case 400:
                return "vnd.android.cursor.dir/vnd.iptv.category";
            case 1200:
                return "vnd.android.cursor.dir/vnd.iptv.preferences";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Replaces the placeholder playlist that query hides: any existing row with the marker URL is
     * deleted and a fresh one inserted, so a successful call leaves exactly one. Returns the new
     * row id, or -1 if the insert fails; no observers are notified.
     */
    public long insertImportPlaylist() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("playlists", "playlist_url=?", new String[] { "@import@" });
        ContentValues values = new ContentValues();
        values.put("playlist_url", "@import@");
        values.put("playlist_access_time", 0L);
        values.put("catchup_type", (Integer) null);
        values.put("catchup_template", (String) null);
        values.put("catchup_days", 0);
        return db.insert("playlists", null, values);
    }
}
