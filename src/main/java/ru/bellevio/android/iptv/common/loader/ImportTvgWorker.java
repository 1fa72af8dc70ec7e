/*
 * Runs as a WorkManager job that imports a tvg schedule, named by the url in its input data, into
 * the tvg store for the current playlist. doWork resolves the current playlist id and checks the
 * cache entry to decide whether a reload is needed. It then opens the data from a file, a content
 * URI or the network, where an existing cached file gets a conditional fetch. Finally it sniffs
 * the first four bytes to choose the ZIP reader or the plain importer. The running TvgImporter is
 * kept in a field, so onStopped can cancel it and the finally block can release it. Progress goes
 * out as Data holding the progress value and the url, outcomes are reported to the per-URL
 * TvgLoader, and sortWorkInfos orders WorkInfo lists by state and then by finishTime.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.core.data.tvg.TvgImporter;
import lib.core.data.tvg.TvgStore;
import lib.core.data.tvg.ZipTvgReader;
import lib.core.data.tvg.cache.CacheEntry;
import lib.core.data.tvg.cache.CacheStore;
import lib.core.data.tvg.query.QueryBuilder;
import lib.core.util.common.CancelSignal;
import lib.core.util.common.ScheduleHttp;
import lib.core.util.io.ConnectionStream;
import lib.core.util.io.DataReader;
import lib.core.util.io.ProgressInputStream;
import lib.core.util.io.StreamDataReader;
import lib.core.util.model.index.TvgIndex;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;
import ru.bellevio.android.iptv.common.tvg.TvgNotifier;

public class ImportTvgWorker extends Worker implements CancelSignal {

    private TvgImporter importer;
    /**
     * Orders WorkInfo items by state, in reverse of the WorkInfo.State declaration order, and
     * breaks ties by ascending finishTime from the output data, where a missing value counts as
     * -1. Example: two SUCCEEDED runs finished at 200 and 100 sort as 100, 200. A success without
     * finishTime, from the cache-current path, sorts before both.
     */
    private static final Comparator workInfoComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            WorkInfo workInfo1 = (WorkInfo) o1;
            WorkInfo workInfo2 = (WorkInfo) o2;

            int compare;
            return (compare = workInfo2.getState().compareTo(workInfo1.getState())) == 0
                    ? Long.valueOf(workInfo1.getOutputData().getLong("finishTime", -1)).compareTo(workInfo2.getOutputData().getLong("finishTime", -1))
                    : compare;
        }
    };
    /**
     * Starts at -1 so the first setProgress(0) is always published; later calls with an unchanged
     * value are skipped.
     */
    private int lastProgress = -1;
    /** Length of the data being read, for the progress percentage; 0 or less if unknown. */
    private long totalLength;

    public ImportTvgWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Builds the name index the importer matches against. Each channel row adds its tvg_id as an
     * id and both name and tvg_name as names. A playlistId of -1 drops the filter and reads every
     * channel, and a null cursor yields an empty index.
     */
    private static TvgIndex loadTvgNames(Context context, long playlistId) {
        QueryBuilder query = new QueryBuilder();
        if (playlistId != -1L) {
            query.addCondition("playlist_id=?", String.valueOf(playlistId));
        }

        Cursor cursor = context.getContentResolver().query(
                ProviderUris.getInstance().channels(),
                new String[]{"tvg_id", "name", "tvg_name"},
                query.getSelection(),
                query.getSelectionArgs(),
                null);

        TvgIndex.Builder builder = new TvgIndex.Builder();
        if (cursor != null) {
            try {
                int indexOfTvgId = cursor.getColumnIndex("tvg_id");
                int indexOfName = cursor.getColumnIndex("name");
                int indexOfTvgName = cursor.getColumnIndex("tvg_name");
                // Rewinds before the loop so moveToNext starts at the first row.
                cursor.moveToPosition(-1);

                while (cursor.moveToNext()) {
                    builder.addId(cursor.getString(indexOfTvgId));
                    builder.addName(cursor.getString(indexOfName));
                    builder.addName(cursor.getString(indexOfTvgName));
                }
            } finally {
                cursor.close();
            }
        }

        return builder.build();
    }

    /**
     * Returns the _id of the playlist whose url equals the current one in RecentPlaylists, or -1
     * in three cases: there is no current URL, the query gives no cursor, or no row matches. With
     * several matches the first row wins.
     */
    private long findPlaylistId() {
        RecentPlaylists recentPlaylists = RecentPlaylists.getInstance(this.getApplicationContext());
        String currentPlaylistUrl = recentPlaylists.getCurrentPlaylistUrl();
        if (currentPlaylistUrl == null) {
            return -1L;
        } else {
            Cursor cursor = null;

            long playlistId;
            try {
                cursor = this.getApplicationContext().getContentResolver().query(
                        ProviderUris.getInstance().playlists(),
                        new String[]{"_id"},
                        "playlist_url=?",
                        new String[]{currentPlaylistUrl},
                        null);
                if (cursor == null || cursor.getCount() == 0) {
                    return -1L;
                }

                cursor.moveToFirst();
                // getColumnIndexOrThrow throws IllegalArgumentException if _id is absent; the
                // finally block still closes the cursor.
                playlistId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return playlistId;
        }
    }

    /**
     * If a cached file exists, it is refreshed with a conditional fetch and then read from disk.
     * Any failure on that path, except a stop, falls through to a plain download. The stored last-modified then
     * comes from the response, which URLConnection reports as 0 when the header is absent.
     */
    private BufferedInputStream openScheduleStream(String url, CacheStore cacheStore, CacheEntry cacheEntry) throws IOException, URISyntaxException, InterruptedException {
        // Built once and used by both the conditional fetch and the direct download.
        URL originalUrl = CommonUtils.toAsciiUrl(url);

        try {
            File cacheFile = cacheStore.getFile(cacheEntry);
            if (cacheFile != null) {
                cacheEntry.setLastModified(ScheduleHttp.fetchIfModified(cacheFile, originalUrl, cacheEntry.getLastModified(), this));
                // The cached file's size becomes the total for progress.
                totalLength = cacheFile.length();
                return new BufferedInputStream(new FileInputStream(cacheFile));
            }
        } catch (Exception ex) {
            // A stop turns any failure on the cached path into InterruptedException, so doWork
            // reports an interruption instead of downloading again.
            if (this.isStopped()) {
                throw new InterruptedException("Schedule loading stopped");
            }
            // fall back to a direct download
        }

        URLConnection connection = ScheduleHttp.openConnection(originalUrl);
        // Connecting first makes the last-modified and length headers available. getContentLength
        // returns -1 when the length is unknown, which totalLength treats as unknown.
        connection.connect();
        cacheEntry.setLastModified(connection.getLastModified());
        totalLength = connection.getContentLength();
        return new BufferedInputStream(new ConnectionStream(connection.getInputStream()));
    }

    /**
     * Static entry point to the private setProgress for code holding a worker reference.
     */
    public static void publishProgress(ImportTvgWorker worker, int progress) {
        worker.setProgress(progress);
    }

    /**
     * Publishes only changed values and attaches the input url to each update.
     */
    private void setProgress(int progress) {
        if (progress != this.lastProgress) {
            this.lastProgress = progress;
            this.setProgressAsync(
                    (new Data.Builder())
                            .putInt("progress", progress)
                            .putString("url", this.getInputData().getString("url"))
                            .build());
        }
    }

    /**
     * Sorts the list in place; every element must be a WorkInfo or the casts in compare fail.
     */
    public static void sortWorkInfos(List workInfos) {
        Collections.sort(workInfos, workInfoComparator);
    }

    /**
     * Stamps last_updated on every tvg source row whose url matches. This runs both on a fresh
     * import and when the cache is still current.
     */
    private void markUpdated(final String url) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("last_updated", System.currentTimeMillis());

        this.getApplicationContext().getContentResolver().update(
                ProviderUris.getInstance().getTvgSourcesUri(), contentValues, "url=?", new String[]{url});
    }

    @Override
    @NonNull
    public Result doWork() {
        Data inputData = this.getInputData();
        String url = inputData.getString("url");
        // Declared outside the try so both catch blocks can report it; it stays null when a
        // failure comes before the cache lookup.
        CacheEntry cacheEntry = null;

        try {
            long playlistId = this.findPlaylistId();
            // -1 means no current playlist could be resolved, so there are no channels to match
            // and the job fails.
            if (playlistId == -1L) {
                return Result.failure();
            }
            Context context = this.getApplicationContext();

            // Check it is not RAR
            if (url == null || url.endsWith(".rar")) {
                return Result.failure();
            }

            TvgLoader.getInstance(url).handler.removeMessages(1);
            if (this.isStopped()) {
                // Stopped before anything was opened: no cache entry has been looked up yet, so
                // null is reported.
                TvgLoader.getInstance(url).onInterrupted(this.getId(), null, System.currentTimeMillis());
                return Result.failure();
            }

            CacheStore cacheStore = new CacheStore(this.getApplicationContext());
            cacheEntry = cacheStore.getEntry(url);
            boolean hasToLoad = true;
            // With force set, or with no cache entry, this check is skipped and the data is always
            // loaded.
            if (cacheEntry != null && !inputData.getBoolean("force", false)) {
                boolean expired = !URLUtil.isFileUrl(url) || cacheEntry.getLastModified() <= 0L;
                // An entry counts as expired only when two conditions both hold. The url is not a
                // file URL or its lastModified is not positive, and lastModified is more than one
                // hour (3600000 ms) before now. Example: an http entry with lastModified two hours
                // ago reloads, while one at 30 minutes ago is kept. A file URL with a positive
                // lastModified is always kept, and lastModified 0 always reloads.
                if (expired && cacheEntry.getLastModified() < System.currentTimeMillis() - 3600000L) {
                    expired = true;
                } else {
                    expired = false;
                }

                if (!expired) {
                    hasToLoad = false;
                }
            }

            // Cache still current: the loader's request is cancelled and last_updated is still
            // stamped, but the success result carries no finishTime.
            if (!hasToLoad) {
                TvgLoader.getInstance(url).cancelRequest();
                this.markUpdated(url);
                return Result.success();
            }

            if (cacheEntry == null) {
                // New entry for this url; it is saved only after a complete read.
                cacheEntry = cacheStore.createEntry(url);
            }

            // Publishes 0 before opening the source, since lastProgress starts at -1.
            this.setProgress(0);
            FilterInputStream stream = null;

            try {
                BufferedInputStream in;
                // Three sources: file URLs are read directly with the file's modification time as
                // lastModified, content URLs through the resolver, and anything else over the
                // network via openScheduleStream.
                if (URLUtil.isFileUrl(url)) {
                    URI fileUri = new URI(url);
                    File file = new File(fileUri);
                    cacheEntry.setLastModified(file.lastModified());
                    totalLength = file.length();
                    in = new BufferedInputStream(new FileInputStream(file));
                } else if (URLUtil.isContentUrl(url)) {
                    // Documents picked through the system picker are read through their provider.
                    AssetFileDescriptor document = context.getContentResolver().openAssetFileDescriptor(Uri.parse(url), "r");
                    // AssetFileDescriptor reports UNKNOWN_LENGTH (-1) when the size is unknown,
                    // which leaves progress without a total.
                    totalLength = document.getLength();
                    in = new BufferedInputStream(document.createInputStream());
                } else {
                    in = this.openScheduleStream(url, cacheStore, cacheEntry);
                }

                // Assigned before wrapping, so if the ProgressInputStream constructor throws, the
                // finally block still closes the buffered stream.
                stream = in;
                stream = new ProgressInputStream(in, new ProgressListener(this), totalLength);

                TvgIndex index = loadTvgNames(context, playlistId);
                TvgImporter importer = new TvgImporter(context, index, this, 200, 30);
                // This stop check comes before the importer is stored in the field, so on this
                // return the finally block only closes the stream and runs no release.
                if (this.isStopped()) {
                    TvgLoader.getInstance(url).onInterrupted(this.getId(), cacheEntry, System.currentTimeMillis());
                    return Result.failure();
                }

                // Stored so onStopped can cancel it and the finally block can release it.
                this.importer = importer;
                importer.begin();

                // Peeks at the first four bytes and rewinds to them, so whichever reader is chosen
                // sees the stream from its first byte. The two unsigned shorts combine as high <<
                // 16 plus low, masked to 32 bits. Example: low 0x4B50 and high 0x0403 give
                // 0x04034B50, which is 67324752.
                stream.mark(4);
                DataReader reader = new StreamDataReader(stream);
                int lowWord = reader.readUnsignedShort();
                int highWord = reader.readUnsignedShort();
                long signature = ((long) highWord << 16) + lowWord & 0xffffffffL;
                stream.reset();
                // ZIP local file header signature
                if (signature == 67324752L) {
                    new ZipTvgReader(importer, cacheEntry).read(stream);
                } else {
                    importer.read(cacheEntry, stream).complete();
                }

                // Reached only after a complete read, so the cache entry is saved and last_updated
                // stamped only when the import succeeded.
                cacheStore.save(cacheEntry);
                this.markUpdated(url);
            } finally {
                // Runs on every exit from the inner try, including the early stop return. An
                // InterruptedException from release is logged rather than rethrown, and close
                // errors are dropped.
                TvgImporter currentImporter;
                if ((currentImporter = this.importer) != null) {
                    try {
                        currentImporter.release();
                    } catch (InterruptedException ex) {
                        AppLogger.getInstance().logError("importTvg", "Importing tvg", ex);
                    }

                    this.importer = null;
                }

                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {}
                }
            }

            // Reached only when the inner try finishes without returning or throwing.
            TvgStore.getInstance(this.getApplicationContext()).commit();
            // Listeners reload at once, so they are told only once the data is committed.
            TvgNotifier.notifyImported(this.getApplicationContext(), playlistId);
            TvgLoader.getInstance(url).onSuccess();
            // The url and finishTime in the output are what workInfoComparator reads to order
            // finished runs.
            return Result.success(
                    (new Data.Builder())
                            .putString("url", url)
                            .putLong("finishTime", System.currentTimeMillis())
                            .build());
        } catch (InterruptedException ex) {
            // Any InterruptedException, such as the one openScheduleStream raises on a stop, is
            // reported with whatever cache entry existed, possibly null.
            TvgLoader.getInstance(url).onInterrupted(this.getId(), cacheEntry, System.currentTimeMillis());
            return Result.failure();
        } catch (Exception ex) {
            // Any other exception, for example a FileNotFoundException from opening a content URL,
            // goes to onImportFailed with the current cache entry.
            TvgLoader.getInstance(url).onImportFailed(cacheEntry, ex, System.currentTimeMillis());
            return Result.failure();
        }
    }

    /**
     * Cancels the importer doWork is running, if any. Clearing the field means doWork's finally
     * block then finds no importer and skips release.
     */
    @Override
    public void onStopped() {
        TvgImporter currentImporter = this.importer;
        if (currentImporter != null) {
            currentImporter.cancel();
            this.importer = null;
        }

    }
}
