/*
 * Each test starts a loopback server that answers every path with the served bytes (by default the
 * importer tests' XMLTV sample) and creates playlist LIST holding channel One. Tests add or change
 * guide sources through TvgSourceUtils, the sources screen or direct provider updates, then use
 * awaitImport to poll WorkManager, by the tag "importTvg|url:" plus the url, until a finished
 * import appears. Results are judged by whether TvgRepository maps channel one, by the source's
 * last_updated and by the final work state.
 */
package ru.bellevio.android.iptv.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lib.core.data.tvg.TvgImporterTest;
import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.importer.ChannelItem;
import lib.iptv.core.importer.ImportSource;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;
import ru.bellevio.android.iptv.common.tvg.TvgSourceUtils;
import ru.bellevio.android.iptv.common.tvg.TvgSourcesActivity;
import ru.bellevio.android.iptv.common.tvg.TvgSourcesFragment;
import tvg.lib.data.store.TvgRepository;
import tvg.lib.model.channel.impl.ChannelItemImpl;

/** Guide sources as the sources screen and the playlist import change them. */
@RunWith(RobolectricTestRunner.class)
public class TvgSourcesJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Has the same name and tvg-id as the channel addPlaylist imports; getChannelId(one) being
     * non-null is how the tests see that a stored guide covers that channel.
     */
    private final ChannelItemImpl one = new ChannelItemImpl(1, "One", null, null, "one.tv", null, 0, null, null, null);
    private HttpServer server;
    /**
     * volatile because tests swap it while the server's handler thread reads it.
     */
    private volatile byte[] served = TvgImporterTest.XMLTV.getBytes(StandardCharsets.UTF_8);
    /**
     * Only names the playlist row; addPlaylist imports its channel directly, so nothing fetches
     * this url.
     */
    private static final String LIST = "http://127.0.0.1/list.m3u";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Read once, so the length sent and the body written come from the same array even if
            // a test swaps served during the request.
            byte[] body = served;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every test starts with LIST as the current playlist, channel One imported and no guide
        // source.
        addPlaylist(context, LIST, null);
    }

    /**
     * Makes list the current playlist and imports its one channel "One" (tvg-id one.tv), as the
     * playlist loader does, with its url-tvg sources. Returns the playlist id.
     */
    public static long addPlaylist(Context context, String list, CatchupInfo catchup, String... tvgUrls) {
        ContentResolver resolver = context.getContentResolver();
        long id;
        // Reuses the row with the same url, so calling this after setUp does not add a second
        // playlist.
        try (Cursor c = resolver.query(ProviderUris.getInstance().getPlaylistsUri(), new String[]{"_id"},
                "playlist_url=?", new String[]{list}, null)) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            } else {
                ContentValues playlist = new ContentValues();
                playlist.put("playlist_url", list);
                playlist.put("playlist_access_time", System.currentTimeMillis());
                id = ContentUris.parseId(resolver.insert(ProviderUris.getInstance().getPlaylistsUri(), playlist));
            }
        }
        // Marks list as current before the import runs.
        RecentPlaylists.getInstance(context).setCurrentPlaylistUrl(list);
        // The importer calls go in this order: connect, insertChannels, finishImport, release.
        // finishImport receives the url-tvg urls, which playlistUrlTvgImportsAfterPlaylistImport
        // expects to start a guide import.
        ChannelsImporter importer = new ChannelsImporter(context, new Playlist(id, "List", list, null, null));
        importer.connect();
        importer.insertChannels(List.of(new ChannelItem("http://127.0.0.1/one", 1, "One", new String[0], null,
                "one.tv", null, 0, null, catchup)));
        importer.finishImport(new ImportSource(tvgUrls));
        importer.release();
        return id;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<WorkInfo> imports(String url) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag("importTvg|url:" + url).get();
    }

    /** Waits for an import of the url other than the one with id previous to finish. */
    private WorkInfo awaitImport(String url, UUID previous) throws Exception {
        // Up to 400 rounds, each advancing the emulated clock by 100 ms and then sleeping 50 ms of
        // real time so worker threads can progress.
        for (int i = 0; i < 400; i++) {
            // The sources observer waits (on the emulated clock) for changes to settle.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (WorkInfo info : imports(url)) {
                // Skipping the previous id lets a caller wait for a second run of the same url,
                // for example after refresh().
                if (!info.getId().equals(previous) && info.getState().isFinished()) {
                    return info;
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the null return is never reached.
        fail("import of " + url + " did not finish");
        return null;
    }

    private long lastUpdated(String url) {
        try (Cursor c = resolver.query(ProviderUris.getInstance().getTvgSourcesUri(), new String[]{"last_updated"},
                "url=?", new String[]{url}, null)) {
            // -1 when the url has no source row.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    @Test
    public void addSourceByUrlImportsIt() throws Exception {
        // The body is gzipped to match the .gz url of the source added next.
        served = TvgImporterTest.gzip(served);
        TvgSourceUtils.addSource(context, url("/epg.xml.gz"), null, true);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitImport(url("/epg.xml.gz"), null).getState());
        assertNotNull(TvgRepository.getInstance(context).getChannelId(one));
        assertTrue(lastUpdated(url("/epg.xml.gz")) > 0);
    }

    @Test
    public void playlistUrlTvgImportsAfterPlaylistImport() throws Exception {
        addPlaylist(context, LIST, null, url("/tvg.xml"));
        assertEquals(WorkInfo.State.SUCCEEDED, awaitImport(url("/tvg.xml"), null).getState());
        assertNotNull(TvgRepository.getInstance(context).getChannelId(one));
    }

    @Test
    public void addZipSourceFromFile() throws Exception {
        File file = new File(context.getCacheDir(), "guide.zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(TvgImporterTest.zip(served));
        }
        String url = Uri.fromFile(file).toString();
        TvgSourceUtils.addSource(context, url, "Guide", true);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitImport(url, null).getState());
        // The source had a name, "Guide", and came from a file uri; the zipped sample must still
        // give channel one.tv two programmes from getPrograms.
        assertEquals(2, TvgRepository.getInstance(context).getPrograms("one.tv", 1893492000000L, false).size());
    }

    @Test
    public void malformedSourceFailsAndKeepsTheGuide() throws Exception {
        TvgSourceUtils.addSource(context, url("/epg.xml"), null, true);
        UUID first = awaitImport(url("/epg.xml"), null).getId();
        // A truncated document, so the next import of this url must fail.
        served = "<tv><programme".getBytes(StandardCharsets.UTF_8);
        TvgImportManager.getInstance(context).refresh();
        assertEquals(WorkInfo.State.FAILED, awaitImport(url("/epg.xml"), first).getState());
        // Channel One is still mapped, so the failed import left the earlier guide in place.
        assertNotNull(TvgRepository.getInstance(context).getChannelId(one));
    }

    @Test
    public void editedUrlDropsOldGuide() throws Exception {
        TvgSourceUtils.addSource(context, url("/a.xml"), "Guide A", true);
        awaitImport(url("/a.xml"), null);
        assertNotNull(TvgRepository.getInstance(context).getChannelId(one));
        // The new url's guide has no channel One: only the old url's data would show it.
        served = "<tv></tv>".getBytes(StandardCharsets.UTF_8);
        FragmentActivity activity = Robolectric.buildActivity(TvgSourcesActivity.class).setup().get();
        TvgSourcesFragment fragment = (TvgSourcesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("single_pane");
        ListView list = fragment.getListView();
        // Waits up to 100 emulated steps of 100 ms for at least two rows, so that position 1, used
        // below, exists.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Long-press on the source, then Edit.
        AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 1,
                list.getAdapter().getItemId(1));
        // The overridden getMenuInfo hands the fragment the row info built above, as a real
        // context menu would.
        assertTrue(fragment.onContextItemSelected(new RoboMenuItem(2131296536) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        }));
        // Runs the queued transaction, so the edit dialog can be found by its tag.
        ShadowLooper.idleMainLooper();
        AlertDialog edit = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        // A named source is edited by its url.
        assertEquals(url("/a.xml"), ((TextView) edit.findViewById(2131296799)).getText().toString());
        ((TextView) edit.findViewById(2131296799)).setText(url("/b.xml"));
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(WorkInfo.State.SUCCEEDED, awaitImport(url("/b.xml"), null).getState());
        // Waits up to about 5 s, since the old guide may be removed after the new import has
        // finished.
        for (int i = 0; i < 100 && TvgRepository.getInstance(context).getChannelId(one) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(TvgRepository.getInstance(context).getChannelId(one));
    }

    @Test
    public void disableEditAndUpdateAll() throws Exception {
        TvgSourceUtils.addSource(context, url("/a.xml"), null, true);
        UUID first = awaitImport(url("/a.xml"), null).getId();
        Uri row;
        try (Cursor c = resolver.query(ProviderUris.getInstance().getTvgSourcesUri(), new String[]{"_id"}, "url=?",
                new String[]{url("/a.xml")}, null)) {
            c.moveToFirst();
            row = ContentUris.withAppendedId(ProviderUris.getInstance().getTvgSourcesUri(), c.getLong(0));
        }
        // A disabled source is left out of "update all".
        ContentValues values = new ContentValues();
        values.put("enabled", 0);
        resolver.update(row, values, null, null);
        TvgImportManager.getInstance(context).refresh();
        // Gives refresh 2 s of emulated time and 500 ms of real time to start any work; the first
        // import listed for the url must still be the earlier one.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertEquals(first, imports(url("/a.xml")).get(0).getId());
        // Enabled again with another url: that url is imported, and again on "update all".
        values.put("enabled", 1);
        values.put("url", url("/b.xml"));
        resolver.update(row, values, null, null);
        UUID edited = awaitImport(url("/b.xml"), null).getId();
        TvgImportManager.getInstance(context).refresh();
        // Excluding the edited run's id proves that refresh started a second import of the new
        // url.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitImport(url("/b.xml"), edited).getState());
    }
}
