package ru.bellevio.android.iptv.common.tvg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.bellevio.android.iptv.common.provider.ProviderUris;

/**
 * Adds guide sources of the user's own (type 2). The sources observer then imports them.
 */
public final class TvgSourceUtils {

    private TvgSourceUtils() {
    }

    /**
     * A url already added is not added twice: its row takes the new name and enabled flag. The
     * name may be null; the url is shown then.
     */
    public static void addSource(Context context, String url, String name, boolean enabled) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ProviderUris.getInstance().getTvgSourcesUri();
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        if (name != null) {
            values.put("source", name);
        }
        long id = -1;
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, "url=? AND type=2", new String[]{url}, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        }
        if (id == -1) {
            values.put("url", url);
            values.put("type", 2);
            resolver.insert(uri, values);
        } else {
            resolver.update(uri, values, "_id=?", new String[]{String.valueOf(id)});
        }
    }
}
