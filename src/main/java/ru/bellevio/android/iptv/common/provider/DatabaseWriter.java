/*
 * Writes channel, video and category preference rows through the content resolver. Most setters
 * first update a matching row and insert one only when the update changed nothing. A single
 * background HandlerThread is created in the static initializer and shared by every instance. The
 * posting methods hand their work to that thread and return at once, so their writes run one after
 * another in post order. The remaining methods write on the caller's thread. SortBatch collects
 * sort entries and passes them, together with a callback, to run, which posts them to the same
 * thread.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import generated.helper.content.values.ContentValuesHelper;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.util.AppUtils;

public class DatabaseWriter {

    /**
     * Static, so one looper thread is started when the class loads and is never quit; tasks posted
     * from every writer instance queue on it and run one at a time.
     */
    private final static Handler handler;
    static {
        HandlerThread handlerThread = new HandlerThread("DbHelperThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
    }

    private final ContentResolver contentResolver;
    private final static String TAG = "l";
    private Context context;

    public DatabaseWriter(Context context) {
        // The application context is kept for AppUtils.onLogosReset, while the resolver comes from
        // the context that was passed in.
        this.context = context.getApplicationContext();
        this.contentResolver = context.getContentResolver();
    }

    /**
     * The row is matched by channel_name when it is given, otherwise by channel_url, so a non-null
     * channelUrl is ignored whenever channelName is set. A sortId of -1 leaves sort_id out of the
     * values, so an existing sort position is kept.
     */
    public static void setFavoriteChannel(
            Context context, String channelName, String channelUrl, int favorite, int sortId) {
        Uri preferencesUri = ProviderUris.getInstance().getFavoriteChannelsUri();

        ContentValues preferences = new ContentValues();

        // When both channelName and channelUrl are null, these defaults stay: the update goes out
        // with an empty selection, and the values hold no identifying column.
        String where = "";
        String[] selectionArgs = new String[0];
        if (channelName != null) {
            preferences.put("channel_name", channelName);
            selectionArgs = new String[] {channelName};
            where = "channel_name=?";
        }
        else if (channelUrl != null) {
            preferences.put("channel_url", channelUrl);
            selectionArgs = new String[] {channelUrl};
            where = "channel_url=?";
        }

        preferences.put("favorite", favorite);
        if (sortId != -1)
            preferences.put("sort_id", sortId);

        int modified = context.getContentResolver().update(preferencesUri, preferences, where, selectionArgs);
        // The insert reuses the same values, which already carry the identifying column that was
        // put above.
        if (modified == 0) {
            context.getContentResolver().insert(preferencesUri, preferences);
        }

    }

    public void runPendingTasks() {
        handler.post(new TargetRunnable(this));
    }

    /**
     * The query runs synchronously on the caller's thread. For example, a largest sort_id of 4
     * yields 5, and an empty table or all-NULL sort_id yields 0 through COALESCE.
     */
    public int getNextSortId() {
        Uri preferencesUri = ProviderUris.getInstance().getChannelPreferencesUri();
        Cursor cursor = contentResolver.query(
                preferencesUri, new String[] { "COALESCE(MAX(sort_id)+1,0)" }, null, null, null);
        // A null cursor or a cursor with no rows also yields 0.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToPosition(0);
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        }
        return 0;
    }

    public void resetLogos() {
        // No selection is passed, so the update to a null logo_uri is not limited to any one
        // channel; the logos-reset notice is sent after the update returns.
        ContentValues values = ContentValuesHelper.singleValue("logo_uri", null);
        Uri uri = ProviderUris.getInstance().getChannelPreferencesUri();

        contentResolver.update(uri, values, null, null);
        AppUtils.onLogosReset(context);
    }

    /**
     * Rows are keyed on both name and url together, so the same name with a different url is a
     * separate row.
     */
    public void setFavorite(String channelName, String channelUrl, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("channel_name", channelName);
        values.put("channel_url", channelUrl);
        values.put("favorite", favorite);

        // Only favoriting assigns a new sort position, placing the channel after the current
        // maximum (for example, a maximum of 7 gives 8). Unfavoriting leaves sort_id as it was.
        if (favorite)
            values.put("sort_id", getNextSortId());

        Uri uri = ProviderUris.getInstance().getChannelPreferencesUri();

        int modified = contentResolver.update(
                uri,
                values,
                "channel_name=? and channel_url=?",
                new String[] {channelName, channelUrl}
        );

        if (modified == 0) {
            contentResolver.insert(uri, values);
        }

    }

    /**
     * logoUri must be non-null because toString is called on it before anything is written.
     */
    public void setLogo(Uri logoUri, String channelName) {
        ContentValues values = new ContentValues();
        values.put("logo_uri", logoUri.toString());

        Uri uri = ProviderUris.getInstance().getChannelPreferencesUri();

        int modified = contentResolver.update(
                uri, values, "channel_name=?", new String[] {channelName});

        if (modified == 0) {
            // The name goes into the values only for the insert; the update matches on it through
            // the selection instead.
            values.put("channel_name", channelName);
            contentResolver.insert(uri, values);
        }
    }

    public void setChannelParentalControl(boolean parentalControl, String channelName) {
        ContentValues values = new ContentValues();
        values.put("parental_control", parentalControl);

        Uri uri = ProviderUris.getInstance().getChannelPreferencesUri();

        int modified = contentResolver.update(
                uri, values, "channel_name=?", new String[] {channelName});

        if (modified == 0) {
            values.put("channel_name", channelName);
            contentResolver.insert(uri, values);
        }
    }

    /**
     * One target position for the row matched by both name and url.
     */
    private static class SortItem {
        final String name;
        final String url;
        final int sortId;

        SortItem(String name, String url, int sortId) {
            this.name = name;
            this.url = url;
            this.sortId = sortId;
        }
    }

    public class SortBatch {
        /**
         * Raw list of SortItem. apply passes this same list object on, not a copy.
         */
        private final List pending = new ArrayList();
        private Runnable callback;
        
        public void add(String name, String url, int sortId) {
            pending.add(new SortItem(name, url, sortId));
        }

        public void apply() {
            DatabaseWriter.run(DatabaseWriter.this, pending, callback);
        }

        /**
         * Returns this so that setCallback can be chained before apply.
         */
        public SortBatch setCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * Every element must be a SortItem, or the cast throws ClassCastException. Rows that match no
     * entry are not inserted. All updates go to the provider as a single applyBatch call on the
     * caller's thread.
     */
    public void updateSortOrder(List sortItems, Runnable callback) {
        Uri uri = ProviderUris.getInstance().getChannelPreferencesUri();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
        for (Object object : sortItems) {

            SortItem item = (SortItem)object;
            ContentProviderOperation operation =
                    ContentProviderOperation.newUpdate(uri)
                    .withSelection("channel_name=? and channel_url=?",
                            new String[] { item.name, item.url})
                    .withValue("sort_id", item.sortId)
                    .build();

            batchOperations.add(operation);
        }

        try {
            contentResolver.applyBatch(IptvProvider.getAuthority(), batchOperations);
        }
        catch (Exception e) {
            // Any failure of the batch is logged and swallowed, so nothing reaches the caller.
            AppLogger.getInstance().logError(TAG, "Error sort channels", e);
        }

        // The callback runs on the calling thread whether or not the batch succeeded.
        if (callback != null)
            callback.run();
    }

    /**
     * The caller's values object is changed: url is added to it when no row matched.
     */
    public void saveUrl(ContentValues values, String url) {
        Uri uri = ProviderUris.getInstance().getVideoPreferencesUri();
        int count = contentResolver.update(uri, values, "url=?",new String[] {url});

        if (count == 0) {
            values.put("url", url);
            contentResolver.insert(uri, values);
        }
    }

    /**
     * These category setters update only; when no category matches, nothing is inserted.
     */
    public void setCategoryParentalControl(boolean value, String title) {
        ContentValues values = new ContentValues();
        values.put("parental_control", value);

        contentResolver.update(
                ProviderUris.getInstance().getCategoriesUri(),
                values,
                "title=?",
                new String[] {title});
    }

    public void setCategoryParentalControlById(boolean value, long categoryId) {
        ContentValues values = new ContentValues();
        values.put("parental_control", value);

        contentResolver.update(
                ProviderUris.getInstance().getCategoriesUri(),
                values,
                "_id=?",
                new String[] { String.valueOf(categoryId) });
    }

    public void setFavoriteAsync(String channelName, String channelUrl, boolean value) {
        handler.post(new FavoriteByNameTask(this, channelName, channelUrl, value));
    }

    public void setLogoAsync(String channelName, Uri uri) {
        handler.post(new UriStringRunnable(this, uri, channelName));
    }

    public void setFavoriteByName(String channelName, boolean value) {
        handler.post(new FlagStringRunnable(this, value, channelName));
    }

    /**
     * columnName is used as given for the column key. The values are built on the caller's thread,
     * and only the write is posted.
     */
    public void updateChannelPreference(String channelName, String columnName, int value) {
        ContentValues values = new ContentValues();
        values.put(columnName, value);

        handler.post(new ValuesStringRunnable(this, values, channelName));
    }

    /**
     * The player's names for updateChannelPreference; the key is the stream URL.
     */
    public void updateChannelProperty(String url, String columnName, int value) {
        updateChannelPreference(url, columnName, value);
    }

    public void saveOption(String url, String columnName, int value) {
        updateChannelPreference(url, columnName, value);
    }

    public void setFavoriteById(long channelId, boolean value) {
        handler.post(new FlagLongRunnable(this, value, channelId));
    }

    public void setParentalControlAsync(String channelName, boolean parentalControl) {
        handler.post(new FlagStringNotifyRunnable(this, parentalControl, channelName));
    }

    /**
     * Package-private, so SortBatch.apply can post the list and its callback to the shared
     * handler.
     */
    static void run(DatabaseWriter writer, List list, Runnable target) {
        handler.post(new ListCallbackRunnable(writer, list, target));
    }
}
