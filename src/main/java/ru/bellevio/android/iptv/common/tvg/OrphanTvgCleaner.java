/*
 * Runs on its own thread and deletes a guide source from TvgStore once no row in the TVG sources
 * provider still carries its url. It counts the provider rows that match the url, closes the
 * cursor, and deletes only when the count is zero. A null cursor leaves the count at zero, so that
 * case deletes too.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.bellevio.android.iptv.common.provider.ProviderUris;
import lib.core.data.tvg.TvgStore;

class OrphanTvgCleaner extends Thread {
    final Context context;
    final String url;

    /**
     * The fragment argument is neither stored nor read, so callers may pass null, as the edit
     * dialog does.
     */
    OrphanTvgCleaner(TvgSourcesFragment fragment, String name, Context context, String url) {
        super(name);
        this.context = context;
        this.url = url;
    }

    @Override
    public void run() {
        Cursor query = null;
        int count = 0;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = ProviderUris.getInstance().getTvgSourcesUri();
            String[] projection = {"url"};
            query = contentResolver.query(uri, projection, "url=?", new String[]{url}, null);
            if(query != null) {
                count = query.getCount();
            }
        } finally {
            if(query != null) {
                query.close();
            }
        }
        if(count == 0) {
            TvgStore.getInstance(this.context).deleteSource(this.url);
        }
    }
}
