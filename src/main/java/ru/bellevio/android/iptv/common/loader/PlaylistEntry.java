/*
 * Runs one playlist load on the loader's worker thread and hands the LoadResult to the listener in
 * deliverResult. The load either just counts stored channels, when the stored copy is recent and
 * no reload is forced, or streams the URL through M3uParser into a ChannelsImporter, releasing the
 * import when parsing finished and deleting it otherwise. errorMessage, written in
 * loadInBackground and read in deliverResult, picks between the listener's error and loaded
 * callbacks.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lib.iptv.core.importer.M3uParser;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Loads one playlist into the database: downloads and parses it into ChannelsImporter, or, while
 * its update period has not passed and no reload is forced, reports the channels already stored.
 * It is started directly (startLoading/forceLoad), so the result goes to the listener from here.
 */
public class PlaylistEntry extends AsyncTaskLoader<PlaylistEntry.LoadResult> {

    private static final String TAG = PlaylistEntry.class.getSimpleName();
    private static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * openHttp follows at most five redirects; a further 3xx response is thrown as an HTTP error.
     */
    private static final int MAX_REDIRECTS = 5;

    private final Playlist playlist;
    private PlaylistLoaderListener listener;
    /**
     * Volatile because it is set from the caller's thread and read in loadInBackground on a worker
     * thread.
     */
    private volatile boolean forceReload;
    // Set by a failed load with no stored channels to fall back on.
    private volatile String errorMessage;

    public interface PlaylistLoaderListener {
        void onPlaylistLoaded(LoadResult result);

        void onPlaylistError(String message);
    }

    public static class LoadResult {
        private final long playlistId;
        private final boolean empty;
        private final boolean error;

        public LoadResult(long playlistId, boolean empty, boolean error) {
            this.playlistId = playlistId;
            this.empty = empty;
            this.error = error;
        }

        public long getPlaylistId() {
            return playlistId;
        }

        public boolean isEmpty() {
            return empty;
        }

        public boolean hasError() {
            return error;
        }
    }

    public PlaylistEntry(Context context, PlaylistLoaderListener listener, Playlist playlist) {
        super(context.getApplicationContext());
        this.listener = listener;
        this.playlist = playlist;
    }

    public void setListener(PlaylistLoaderListener listener) {
        this.listener = listener;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    @Override
    protected void onStartLoading() {
        // No result is kept between starts, so each start runs the whole load check again.
        forceLoad();
    }

    @Override
    public LoadResult loadInBackground() {
        // Cleared first so an error from an earlier run is not reported with this one.
        errorMessage = null;
        long id = playlist.getId();
        Context context = getContext();
        long period = AppPreferences.getInstance(context).getPlaylistUpdatePeriod();
        // E.g. update_time T, a period of 3,600,000 ms and now T+1,800,000: nothing is downloaded
        // and the stored channels are counted. With no playlist row update_time reads 0, so a
        // download follows unless the period exceeds the current time.
        if (!forceReload && getUpdateTime(context, id) + period > System.currentTimeMillis())
            return new LoadResult(id, countChannels(context, id) == 0, false);

        ChannelsImporter importer = new ChannelsImporter(context, playlist);
        boolean finished;
        try (InputStream in = open(context, playlist.getUrl())) {
            finished = new M3uParser(importer, new CancellationCheck(this))
                    .parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "Playlist load failed: " + playlist.getUrl(), e);
            importer.deleteAndRelease();
            // Stored channels are still shown, with the error reported beside them.
            int stored = countChannels(context, id);
            // errorMessage is set only when stored is 0, so a failure with stored channels reaches
            // the listener as a loaded result whose hasError is true.
            if (stored == 0)
                errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return new LoadResult(id, stored == 0, true);
        }
        // A false parse result is treated as an abandoned load: the import is deleted and null
        // returned, which deliverResult drops.
        if (!finished) {
            importer.deleteAndRelease();
            return null;
        }
        importer.release();
        return importer.getProgressInfo();
    }

    @Override
    public void deliverResult(LoadResult result) {
        // A reset loader or a null result delivers nothing, to the loader framework or the
        // listener.
        if (isReset() || result == null)
            return;
        super.deliverResult(result);
        // Read once into a local, so a setListener call from another thread can't change it
        // between the null check and the call.
        PlaylistLoaderListener listener = this.listener;
        if (listener == null)
            return;
        if (errorMessage != null)
            listener.onPlaylistError(errorMessage);
        else
            listener.onPlaylistLoaded(result);
    }

    private static long getUpdateTime(Context context, long id) {
        try (Cursor cursor = context.getContentResolver().query(
                ProviderUris.getInstance().getPlaylistUri(id), new String[]{"update_time"}, null, null, null)) {
            // With no playlist row, or a null cursor, the update time is 0.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private static int countChannels(Context context, long id) {
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.getInstance().getChannelsUri(),
                new String[]{"_id"}, "playlist_id=?", new String[]{String.valueOf(id)}, null)) {
            return cursor != null ? cursor.getCount() : 0;
        }
    }

    /**
     * Opens an http(s) URL (following redirects, also between http and https), a content:// or
     * file:// URI, an app asset or a plain file path.
     */
    private static InputStream open(Context context, String location) throws IOException {
        if (location == null)
            throw new IOException("No playlist URL");
        if (location.startsWith(ASSET_PREFIX))
            return context.getAssets().open(location.substring(ASSET_PREFIX.length()));
        Uri uri = Uri.parse(location);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        switch (scheme) {
            case "http":
            case "https":
                return openHttp(new URL(location), AppPreferences.getInstance(context).getUserAgentOverride());
            case "content":
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null)
                    throw new IOException("Cannot open " + location);
                return in;
            case "file":
                return new FileInputStream(uri.getPath());
            default:
                return new FileInputStream(location);
        }
    }

    private static InputStream openHttp(URL url, String userAgent) throws IOException {
        // i counts redirects taken: for i from 0 to 4 a 3xx with a Location is followed, so a 3xx
        // at i = 5 falls through to the error branch.
        for (int i = 0; ; i++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are followed by hand because HttpURLConnection does not follow them
            // between http and https; this also sends the user agent on each hop.
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
                connection.disconnect();
                // A relative Location is resolved against the URL that returned it.
                url = new URL(url, location);
                continue;
            }
            // Covers 4xx and 5xx, and any 3xx not followed for lack of a Location header or past
            // the limit.
            if (code >= 300) {
                String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
                connection.disconnect();
                throw new IOException(message);
            }
            // The connection is not disconnected here; the caller reads and closes the returned
            // stream.
            return connection.getInputStream();
        }
    }
}
