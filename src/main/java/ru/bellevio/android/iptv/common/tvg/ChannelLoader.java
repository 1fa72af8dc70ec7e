/*
 * Background loader that reads one channel row by id from the channels provider URI. From that row
 * it builds a ChannelEntry pairing a ChannelItemImpl with the stream Channel created by the
 * ScheduleConfig. deliverResult caches each result, so onStartLoading redelivers a cached entry
 * instead of querying again and forces a load only when nothing is cached. Any failure while
 * reading the row is logged and yields a null entry.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.core.content.ContentResolverCompat;
import androidx.loader.content.AsyncTaskLoader;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;
import tvg.lib.model.channel.impl.ChannelItemImpl;

public class ChannelLoader extends AsyncTaskLoader<ChannelEntry> {

    private static final String TAG = ProgramScheduleFragment.class.getSimpleName();

    private final long channelId;
    private ScheduleConfig source;
    private ChannelEntry channelEntry;

    public ChannelLoader(Context context, long ignored, long channelId, ScheduleConfig source) {
        super(context);
        this.channelId = channelId;
        this.source = source;
    }

    @Override
    public void deliverResult(ChannelEntry data) {
        // The cache also stores null. A null result therefore makes the next onStartLoading force
        // another query.
        super.deliverResult(this.channelEntry = data);
    }

    @Override
    public ChannelEntry loadInBackground() {

        ContentResolver resolver = getContext().getContentResolver();

        ChannelEntry entry = null;

        // try-with-resources closes the cursor even when reading throws, and skips closing when
        // the query returns null.
        try (
            Cursor cursor = ContentResolverCompat.query(resolver,
                ContentUris.withAppendedId(ProviderUris.get().getChannelsUri(), channelId),
                null,
                null,
                null,
                null,
                null)) {

            try {
                // Only the first row is read; when there is no row, entry stays null.
                if (cursor != null && cursor.moveToFirst()) {

                    // getColumnIndexOrThrow throws for an absent column; the catch below logs it
                    // and the loader returns null.
                    int number = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    int index = cursor.getColumnIndexOrThrow("tvg_id");
                    // tvg_id is checked with isNull so an SQL NULL becomes a Java null rather than
                    // a driver-dependent value.
                    String tvgId = cursor.isNull(index)
                        ? null : cursor.getString(index);
                    String tvgName = cursor.getString(cursor.getColumnIndexOrThrow("tvg_name"));
                    int tvgShift = cursor.getInt(cursor.getColumnIndexOrThrow("tvg_shift"));

                    // prepare receives the cursor before createChannel reads the same row from it.
                    source.prepare(cursor);
                    Channel streamInfo = source.createChannel(null, false, cursor);

                    // URL, stream format and options come from streamInfo, so the guide item and
                    // the playable stream describe the same stream.
                    ChannelItemImpl channelItem = new ChannelItemImpl(number,
                        name,
                        streamInfo.getUrl(),
                        null,
                        tvgId,
                        tvgName,
                        tvgShift,
                        streamInfo.getStreamFormat(),
                        streamInfo.getStreamOptions(),
                        CatchupHelper.fromCursor(cursor));
                    entry = new ChannelEntry(channelItem, streamInfo);
                }
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
        }

        // A single warning covers both a missing row and a caught exception.
        if (entry == null) Log.w(TAG, "Can't get channel by id " + channelId);

        return entry;
    }

    @Override
    protected void onReset() {
        source = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached entry is delivered again without a new query; otherwise the query runs in the
        // background.
        ChannelEntry entry = channelEntry;
        if (entry != null) {
            deliverResult(channelEntry = entry);
        } else {
            forceLoad();
        }
    }
}
