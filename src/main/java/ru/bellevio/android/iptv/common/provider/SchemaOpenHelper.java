/*
 * Builds a new database by replaying the subclass's onUpgrade from version 0 to the version given
 * to the constructor and then calling its createTables, so new and upgraded databases go through
 * the same upgrade steps.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class SchemaOpenHelper extends SQLiteOpenHelper {
    private int version;

    protected abstract void createTables(final SQLiteDatabase sQLiteDatabase);

    SchemaOpenHelper(final Context context, final String name,
                     final SQLiteDatabase.CursorFactory cursorFactory, final int version) {
        super(context, name, cursorFactory, version);
        this.version = version;
    }

    @Override
    public final void onCreate(final SQLiteDatabase sQLiteDatabase) {
        // Upgrade steps run before createTables, so createTables sees every step already applied.
        onUpgrade(sQLiteDatabase, 0, version);
        createTables(sQLiteDatabase);
    }
}
