package lib.core.data.tvg.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.bellevio.android.tvg.provider.TvgDatabase;

/**
 * Cache entries live in the guide store's sources table; a downloaded copy of a source, if one
 * was kept, lives in the app's cache folder.
 */
public class CacheStore {

    private final Context context;

    public CacheStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Null unless the source was imported successfully before. */
    public CacheEntry getEntry(String url) {
        try (Cursor c = TvgDatabase.getInstance(context).getReadableDatabase().query("sources",
                new String[]{"last_modified", "updated"}, "url=? AND updated>0", new String[]{url},
                null, null, null)) {
            return c.moveToFirst() ? new CacheEntry(url, c.getLong(0), c.getLong(1)) : null;
        }
    }

    /** A new entry is stored only by {@link #save}, after its import succeeded. */
    public CacheEntry createEntry(String url) {
        return new CacheEntry(url, 0, 0);
    }

    public File getFile(CacheEntry entry) {
        File file = fileFor(context, entry.getUrl());
        return file.isFile() ? file : null;
    }

    public static File fileFor(Context context, String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(new File(context.getCacheDir(), "tvg"), new BigInteger(1, digest).toString(16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void save(CacheEntry entry) {
        ContentValues values = new ContentValues();
        values.put("last_modified", entry.getLastModified());
        values.put("updated", System.currentTimeMillis());
        SQLiteDatabase db = TvgDatabase.getInstance(context).getWritableDatabase();
        if (db.update("sources", values, "url=?", new String[]{entry.getUrl()}) == 0) {
            values.put("url", entry.getUrl());
            db.insert("sources", null, values);
        }
    }
}
