/*
 * Read-only content provider over the TV guide store. The uri's path picks one of three tables
 * through the matcher. Channel and programme queries gain a filter that hides staged rows, and
 * every write call throws.
 */
package ru.bellevio.android.tvg.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only access to the TV guide store for loaders and the playlist database upgrade. Imports
 * write through TvgStore, which notifies {@link TvgContract#BASE_URI} when it commits.
 */
public class TvgProvider extends ContentProvider {

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {TvgContract.SOURCES, TvgContract.CHANNELS, TvgContract.PROGRAMS};

    static {
        for (int i = 0; i < TABLES.length; i++) {
            // The match code is the table's index in TABLES; unmatched uris return NO_MATCH, which
            // is -1.
            matcher.addURI(TvgContract.AUTHORITY, TABLES[i], i);
        }
    }

    @Override
    public boolean onCreate() {
        // The database is opened on the first query, not here.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = matcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String table = TABLES[match];
        // Rows of an uncommitted import stay hidden.
        String published = null;
        if (TvgContract.CHANNELS.equals(table)) {
            published = "staged=0";
        } else if (TvgContract.PROGRAMS.equals(table)) {
            // Programmes carry no staged flag of their own, so they are filtered by their
            // channel's flag.
            published = "channel_id IN (SELECT _id FROM channels WHERE staged=0)";
        }
        if (published != null) {
            // The caller's selection is bracketed so its own OR cannot escape the filter: "a=1 OR
            // b=2" becomes "(a=1 OR b=2) AND staged=0". Sources are never filtered.
            selection = selection == null ? published : "(" + selection + ") AND " + published;
        }
        Cursor cursor = TvgDatabase.getInstance(getContext()).getReadableDatabase()
                .query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets loaders requery when the store notifies a change under BASE_URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The TV guide is written by imports only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The TV guide is written by imports only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The TV guide is written by imports only");
    }
}
