/*
 * SQLite schema for the TV guide. Sources own channels, and channels own their alternative names
 * and programmes, with each link deleting in cascade. One helper serves the application, and
 * foreign keys are switched on per connection so the cascades take effect.
 */
package ru.bellevio.android.tvg.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The TV guide store, kept apart from the playlist database. Channel rows with staged=1 belong to
 * an import that is not committed yet; readers see only staged=0.
 */
public class TvgDatabase extends SQLiteOpenHelper {

    private static TvgDatabase instance;
    private final Context context;

    private TvgDatabase(Context context) {
        super(context, "tvg.db", null, 1);
        this.context = context;
    }

    /** One store per application (a new application, as in tests, opens its own). */
    public static synchronized TvgDatabase getInstance(Context context) {
        // Compares by identity against the application context, so an activity or other context of
        // the same application reuses the helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TvgDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off by default. Without this, the ON DELETE CASCADE clauses
        // do nothing, and deleting a source would leave its channels and programmes behind.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sources (_id INTEGER PRIMARY KEY, url TEXT NOT NULL UNIQUE,"
                + " last_modified INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY,"
                + " source_id INTEGER NOT NULL REFERENCES sources(_id) ON DELETE CASCADE,"
                + " xmltv_id TEXT NOT NULL, name TEXT, icon TEXT, staged INTEGER NOT NULL DEFAULT 0)");
        // Backs lookups of a channel by xmltv_id, which is not unique and can repeat across
        // sources.
        db.execSQL("CREATE INDEX channels_xmltv_id ON channels(xmltv_id)");
        db.execSQL("CREATE TABLE channel_names (channel_id INTEGER NOT NULL"
                + " REFERENCES channels(_id) ON DELETE CASCADE, name TEXT NOT NULL)");
        // Names are matched by equality, so this index serves name lookups; the next one serves
        // cascade deletes from channels.
        db.execSQL("CREATE INDEX channel_names_name ON channel_names(name)");
        db.execSQL("CREATE INDEX channel_names_channel ON channel_names(channel_id)");
        db.execSQL("CREATE TABLE programs (_id INTEGER PRIMARY KEY,"
                + " channel_id INTEGER NOT NULL REFERENCES channels(_id) ON DELETE CASCADE,"
                + " start_time INTEGER NOT NULL, end_time INTEGER NOT NULL, title TEXT, subtitle TEXT,"
                + " description TEXT, categories TEXT, icon TEXT)");
        // Covers queries for one channel that are bounded or ordered by start_time.
        db.execSQL("CREATE INDEX programs_channel_start ON programs(channel_id, start_time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
