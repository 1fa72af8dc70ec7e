/*
 * Tests PlaylistEntry imports of an M3U playlist from a file uri and over HTTP into the content
 * provider. A loopback HttpServer serves three paths: /old.m3u redirects to /list.m3u, /moved.m3u
 * answers 302 with no Location, and /list.m3u counts requests, records the User-Agent and returns
 * the current served text. Each test inserts a playlists row with playlist(), runs load(), which
 * starts a PlaylistEntry and polls until its listener reports a result or an error, and then reads
 * back rows filtered by playlist_id with rows().
 */
package ru.bellevio.android.iptv.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.provider.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEntryTest {

    /**
     * One sets tvg-id, logo, number 5, two groups split by ';' and catchup attributes; Two sets
     * only the group News. So News holds 2 channels and Sport 1.
     */
    private static final String M3U = "#EXTM3U url-tvg=\"http://epg.example/a.xml\"\n"
            + "#EXTINF:-1 tvg-id=\"one\" tvg-logo=\"http://logo.example/1.png\" tvg-chno=\"5\""
            + " group-title=\"News;Sport\" catchup=\"append\" catchup-source=\"?utc={utc}\" catchup-days=\"3\",One\n"
            + "http://stream.example/1\n"
            + "#EXTINF:-1 group-title=\"News\",Two\n"
            + "http://stream.example/2\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Written by the server's handler thread and read by the test thread.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because tests change served while the handler thread reads it, and the handler
     * writes userAgent for the test thread to read.
     */
    private volatile String served = M3U;
    private volatile String userAgent;
    private HttpServer server;
    private PlaylistEntry.LoadResult result;
    private String error;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/old.m3u", exchange -> {
            exchange.getResponseHeaders().add("Location", "/list.m3u");
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/moved.m3u", exchange -> {
            // Same status as /old.m3u but with no Location header; unreachableUrlReportsError
            // expects this to end in an error.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/list.m3u", exchange -> {
            requests.incrementAndGet();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void importsFromFileUri() throws Exception {
        File file = new File(context.getCacheDir(), "list.m3u");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(M3U);
        }
        Playlist playlist = playlist(Uri.fromFile(file).toString());
        load(playlist, false);
        assertEquals(false, result.isEmpty());

        String id = String.valueOf(playlist.getId());
        // Rows are sorted by the number column, so Two (2) comes before One (5); Two's unset
        // attributes read back as null, and its catchup_days as 0.
        assertEquals(Arrays.asList("Two|2|null|http://stream.example/2|null|null|null|0",
                        "One|5|http://logo.example/1.png|http://stream.example/1|one|"
                                + ImportMode.fromString("append").getCode() + "|?utc={utc}|3"),
                rows(uris().getChannelsUri(), new String[]{"name", "number", "logo", "url", "tvg_id",
                        "catchup_type", "catchup_template", "catchup_days"}, id, "number"));
        assertEquals(Arrays.asList("News|2", "Sport|1"),
                rows(uris().getCategoriesUri(), new String[]{"title", "channels_count"}, id, null));
        // The playlist's url-tvg header becomes one guide source row for this playlist.
        assertEquals(Arrays.asList("http://epg.example/a.xml|1"),
                rows(uris().getTvgSourcesUri(), new String[]{"url", "type"}, id, null));
    }

    @Test
    public void importsFromHttpFollowingRedirect() throws Exception {
        // commit() writes synchronously, so the value is stored before the loader starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_agent", "Agent/1").commit();
        Playlist playlist = playlist("http://" + host + ":" + server.getAddress().getPort() + "/old.m3u");
        load(playlist, false);
        // Only /list.m3u counts requests, so 1 means the redirect from /old.m3u was followed once.
        assertEquals(1, requests.get());
        assertEquals("Agent/1", userAgent);
        assertEquals(2, rows(uris().getChannelsUri(), new String[]{"name"},
                String.valueOf(playlist.getId()), null).size());
    }

    @Test
    public void reopenWithinUpdatePeriodDoesNotDownload() throws Exception {
        Playlist playlist = playlist("http://" + host + ":" + server.getAddress().getPort() + "/list.m3u");
        load(playlist, false);
        // The row's playlist_access_time was set to now on insert; the second load must reuse the
        // stored channels without a request yet still report a non-empty result.
        load(playlist, false);
        assertEquals(1, requests.get());
        assertEquals(false, result.isEmpty());
    }

    @Test
    public void forcedRefreshReplacesChannels() throws Exception {
        Playlist playlist = playlist("http://" + host + ":" + server.getAddress().getPort() + "/list.m3u");
        load(playlist, false);
        // The next forced load downloads this one-channel list, and the check below expects it to
        // replace both earlier channels.
        served = "#EXTM3U\n#EXTINF:-1,Three\nhttp://stream.example/3\n";
        load(playlist, true);
        assertEquals(2, requests.get());
        assertEquals(Arrays.asList("Three"), rows(uris().getChannelsUri(),
                new String[]{"name"}, String.valueOf(playlist.getId()), null));
    }

    @Test
    public void unreachableUrlReportsError() throws Exception {
        int port;
        // Binding to port 0 and closing the socket right away leaves a free port that, in the
        // normal case, has no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        load(playlist("http://" + host + ":" + port + "/list.m3u"), false);
        assertNotNull(error);
        assertNull(result);

        // A redirect that names no new address is an error too, not an empty playlist.
        load(playlist("http://" + host + ":" + server.getAddress().getPort() + "/moved.m3u"), false);
        assertNotNull(error);
        assertNull(result);
    }

    /** A playlists row, as the playlist manager keeps it. */
    private Playlist playlist(String url) {
        // playlist_access_time is set to now, which reopenWithinUpdatePeriodDoesNotDownload
        // depends on to skip the second download.
        ContentValues values = new ContentValues();
        values.put("playlist_url", url);
        values.put("playlist_access_time", System.currentTimeMillis());
        Uri row = context.getContentResolver().insert(uris().getPlaylistsUri(), values);
        return Playlist.builder().setId(ContentUris.parseId(row)).setUrl(url).build();
    }

    private static ProviderUris uris() {
        return ProviderUris.getInstance();
    }

    private void load(Playlist playlist, boolean force) {
        // Cleared so that each call's outcome is not mixed with the previous call's.
        result = null;
        error = null;
        PlaylistEntry entry = new PlaylistEntry(context, new PlaylistEntry.PlaylistLoaderListener() {
            @Override
            public void onPlaylistLoaded(PlaylistEntry.LoadResult loaded) {
                result = loaded;
            }

            @Override
            public void onPlaylistError(String message) {
                error = message;
            }
        }, playlist);
        entry.setForceReload(force);
        entry.startLoading();
        // Polls up to 1000 times at 10 ms (about 10 s), idling the main looper so listener
        // callbacks posted there get to run.
        for (int i = 0; i < 1000 && result == null && error == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if neither callback came within the time limit.
        assertTrue(result != null || error != null);
    }

    /** The playlist's rows as "a|b" strings. */
    private List<String> rows(Uri uri, String[] columns, String playlistId, String order) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, columns, "playlist_id=?",
                new String[]{playlistId}, order)) {
            while (cursor.moveToNext()) {
                // String.valueOf makes a null first column read "null", as StringBuilder.append
                // does for the later columns.
                StringBuilder row = new StringBuilder(String.valueOf(cursor.getString(0)));
                for (int i = 1; i < columns.length; i++)
                    row.append('|').append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
