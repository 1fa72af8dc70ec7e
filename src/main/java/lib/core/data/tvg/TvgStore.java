/*
 * Maintains the guide database in steps that TvgImporter drives in order. stageSource() finds or
 * creates the source row and clears its leftover staged channels, write() inserts one batch of
 * staged channels with their normalised names and programmes, and markReady() records that an
 * import has been fully written. commit() snapshots the ready sources and, in one transaction,
 * deletes each source's published channels and turns its staged ones into published ones, then
 * notifies observers of the provider's base uri. The ready set is shared between threads and is
 * only touched inside blocks synchronized on itself.
 */
package lib.core.data.tvg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.core.data.tvg.cache.CacheStore;
import lib.core.util.common.ScheduleHttp;
import lib.core.util.model.index.TvgIndex;
import ru.bellevio.android.tvg.provider.TvgContract;
import ru.bellevio.android.tvg.provider.TvgDatabase;

/**
 * Writes the guide store. An import writes its channels as staged rows; commit() then replaces
 * the source's published channels and programmes with them in one transaction, so readers never
 * see a partial import and a failed one leaves the previous data.
 */
public class TvgStore {

    /**
     * One instance at a time, replaced in getInstance when the application context changes.
     */
    private static TvgStore instance;

    private final Context context;
    /** Sources whose staged import was read completely and waits for commit(). */
    private final Set<Long> ready = new HashSet<>();

    private TvgStore(Context context) {
        this.context = context;
    }

    public static synchronized TvgStore getInstance(Context context) {
        // Compared by identity with the application context, so any Context of the same app gets
        // the same instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TvgStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the source row id for the url, created if needed, and drops whatever an earlier
     * unfinished import of it left staged.
     */
    long stageSource(String url) {
        SQLiteDatabase db = TvgDatabase.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            long id;
            // The lookup and the insert share one transaction, so they apply together.
            try (Cursor c = db.query("sources", new String[]{"_id"}, "url=?", new String[]{url},
                    null, null, null)) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    id = db.insertOrThrow("sources", null, values);
                }
            }
            // Only staged rows are deleted; the source's published channels stay visible until
            // commit().
            db.delete("channels", "source_id=? AND staged=1", new String[]{String.valueOf(id)});
            synchronized (ready) {
                // Withdraws an earlier read of this url that already reached markReady, so
                // commit() cannot publish an import that is being staged again.
                ready.remove(id);
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one batch of an import. rows maps the (normalised) XMLTV ids of channels already
     * written to their row ids; programmes of channels not in it are dropped.
     */
    void write(long sourceId, List<TvgImporter.ChannelRecord> channels,
               List<TvgImporter.ProgramRecord> programs, Map<String, Long> rows) {
        SQLiteDatabase db = TvgDatabase.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            for (TvgImporter.ChannelRecord channel : channels) {
                // A channel id already written, by an earlier batch or an earlier file of the same
                // zip, is skipped, so the first occurrence wins.
                if (rows.containsKey(channel.id)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("source_id", sourceId);
                values.put("xmltv_id", channel.id);
                values.put("name", channel.names.isEmpty() ? null : channel.names.get(0));
                values.put("icon", channel.icon);
                values.put("staged", 1);
                long row = db.insertOrThrow("channels", null, values);
                // Recorded before the programmes below are inserted, so programmes of a channel in
                // this same batch find its row.
                rows.put(channel.id, row);
                // Each name is stored normalised and only once per channel; names that normalise
                // to null are skipped.
                Set<String> names = new HashSet<>();
                for (String name : channel.names) {
                    String key = TvgIndex.normalize(name);
                    if (key != null && names.add(key)) {
                        ContentValues nameValues = new ContentValues();
                        nameValues.put("channel_id", row);
                        nameValues.put("name", key);
                        db.insertOrThrow("channel_names", null, nameValues);
                    }
                }
            }
            // Compiled once per batch and reused for every programme; clearBindings() keeps values
            // from the previous row from carrying over.
            try (SQLiteStatement insert = db.compileStatement("INSERT INTO programs (channel_id, start_time,"
                    + " end_time, title, subtitle, description, categories, icon) VALUES (?,?,?,?,?,?,?,?)")) {
                for (TvgImporter.ProgramRecord program : programs) {
                    Long row = rows.get(program.channel);
                    if (row == null) {
                        continue;
                    }
                    insert.clearBindings();
                    insert.bindLong(1, row);
                    insert.bindLong(2, program.start);
                    insert.bindLong(3, program.end);
                    bind(insert, 4, program.title);
                    bind(insert, 5, program.subtitle);
                    bind(insert, 6, program.description);
                    // Joined with newlines, the separator ProgramList.getGenres splits on.
                    bind(insert, 7, program.categories.isEmpty() ? null : TextUtils.join("\n", program.categories));
                    bind(insert, 8, program.icon);
                    insert.executeInsert();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void bind(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    void markReady(long sourceId) {
        synchronized (ready) {
            ready.add(sourceId);
        }
    }

    /** Publishes every import read completely since the last commit. */
    public void commit() {
        Long[] sources;
        synchronized (ready) {
            // Snapshot taken under the lock, so the database work runs without holding it.
            sources = ready.toArray(new Long[0]);
        }
        if (sources.length == 0) {
            return;
        }
        SQLiteDatabase db = TvgDatabase.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long id : sources) {
                String[] args = {String.valueOf(id)};
                // The delete must come before the update: flipping first would mark the new rows
                // as published, and this delete would then remove them too.
                db.delete("channels", "source_id=? AND staged=0", args);
                ContentValues values = new ContentValues();
                values.put("staged", 0);
                db.update("channels", values, "source_id=?", args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        synchronized (ready) {
            // Only the committed ids are removed; a source marked ready during the transaction
            // waits for the next commit().
            ready.removeAll(Arrays.asList(sources));
        }
        // Observers of the base uri are told of the change only after the transaction has ended.
        context.getContentResolver().notifyChange(TvgContract.BASE_URI, null);
    }

    /** Drops the source with its channels, programmes and cached copy. */
    public void deleteSource(String url) {
        TvgDatabase.getInstance(context).getWritableDatabase().delete("sources", "url=?", new String[]{url});
        ScheduleHttp.deleteFile(CacheStore.fileFor(context, url));
        context.getContentResolver().notifyChange(TvgContract.BASE_URI, null);
    }
}
