/*
 * Tests the playlist manager screen: adding a playlist by URL served from a local HttpServer,
 * editing and deleting it, refusing incomplete entries, and picking a local file through the app's
 * file browser. Stored playlist rows are read back through the content provider with column().
 * Each dialog is reached as the fragment tagged "dialog" after the main looper is idled.
 */
package ru.bellevio.android.iptv.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.PLAYLIST;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.launch;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.page;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.rows;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.waitUntil;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.writePlaylist;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import ru.bellevio.android.iptv.common.PlaylistsActivity;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.SelectFileActivity;
import ru.bellevio.android.iptv.common.provider.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void addByUrlEditDeleteAndOpen() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = PLAYLIST.getBytes(StandardCharsets.UTF_8);
            // The handler answers every request to /list.m3u with PLAYLIST as UTF-8, with its byte
            // count as the content length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The finally block stops the server even when an assertion fails.
        try {
            PlaylistsActivity manager = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";

            // Add by URL: the playlist opens in the launcher, which keeps it.
            AlertDialog add = openAddDialog(manager);
            setText(add, R.id.userName, "Served");
            setText(add, R.id.loadUrl, url);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent opened = shadowOf(manager).getNextStartedActivity();
            assertEquals(Uri.parse(url), opened.getData());
            // The recorded intent is not run by Robolectric, so it is launched here to let
            // ChannelsActivity load the served playlist and keep it.
            ChannelsActivity channels = launch(opened).get();
            waitUntil(() -> rows(page(channels, 1)).size() == 3);
            launch(Uri.fromFile(writePlaylist("local.m3u", PLAYLIST)));
            ListView list = manager.findViewById(android.R.id.list);
            // A wait for four list rows shows that both playlists have reached the list.
            waitUntil(() -> list.getCount() == 4);

            // Edit the older one (row 3): name, URL and catch-up.
            rowMenu(list, 3, 1);
            AlertDialog edit = dialog(manager);
            assertTrue(edit.findViewById(R.id.userName).isEnabled());
            setText(edit, R.id.userName, "Renamed");
            setText(edit, R.id.loadUrl, url + "?v=2");
            ((Spinner) edit.findViewById(R.id.importType)).setSelection(1);
            setText(edit, R.id.append_to_filename, "?utc={utc}");
            setText(edit, R.id.limit_text, "3");
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // column() queries the provider: the row found by its new URL must also carry the new
            // name, so both fields were saved to the same row.
            waitUntil(() -> "Renamed".equals(column(manager, "name", "playlist_url=?", url + "?v=2")));
            assertEquals("?utc={utc}", column(manager, "catchup_template", "name=?", "Renamed"));
            assertEquals("3", column(manager, "catchup_days", "name=?", "Renamed"));

            // Open it from the list, then delete it.
            // The list reloads the edited row in the background; a click before that opens the old URL.
            waitUntil(() -> {
                shadowOf(list).performItemClick(3);
                android.content.Intent started = shadowOf(manager).getNextStartedActivity();
                return started != null && Uri.parse(url + "?v=2").equals(started.getData());
            });
            rowMenu(list, 3, 2);
            // After the delete, the list count falls from four to two.
            waitUntil(() -> list.getCount() == 2);
            // column() returns null when no row matches the selection.
            assertNull(column(manager, "name", "name=?", "Renamed"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emptyEntryIsRefused() {
        PlaylistsActivity manager = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        AlertDialog add = openAddDialog(manager);
        setText(add, R.id.loadUrl, "http://127.0.0.1/list.m3u");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A URL with no name starts nothing.
        assertNull(shadowOf(manager).getNextStartedActivity());
        // A name without a URL has nothing to open.
        add = openAddDialog(manager);
        setText(add, R.id.userName, "No URL");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(manager).getNextStartedActivity());
    }

    @Test
    public void localFileFromThePickerIsPlayed() throws Exception {
        // writePlaylist only writes a named file. Here it gives the browser a file to list, whose
        // Uri the test follows.
        File video = writePlaylist("clip.ts", "video");
        PlaylistsActivity manager = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        shadowOf(manager).clickMenuItem(R.id.menu_add_file);
        Intent pick = shadowOf(manager).getNextStartedActivityForResult().intent;

        // The app's own file browser returns the chosen file.
        SelectFileActivity browser = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent().putExtra("FILEPATH_SELECT", video.getParent())).setup().get();
        ListView files = browser.findViewById(android.R.id.list);
        waitUntil(() -> files.getCount() > 1);
        for (int i = 0; i < files.getCount(); i++) {
            // The list items are File objects. Clicking the one equal to the video file finishes
            // the browser with that file's Uri as its result.
            if (video.equals(files.getItemAtPosition(i))) {
                shadowOf(files).performItemClick(i);
            }
        }
        assertTrue(browser.isFinishing());
        Intent chosen = shadowOf(browser).getResultIntent();
        assertEquals(Uri.fromFile(video), chosen.getData());

        // Handing the browser's result to the manager makes it start ChannelsActivity with
        // ACTION_VIEW on the same Uri.
        shadowOf(manager).receiveResult(pick, Activity.RESULT_OK, chosen);
        Intent play = shadowOf(manager).getNextStartedActivity();
        assertEquals(ChannelsActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(video), play.getData());
    }

    private static AlertDialog openAddDialog(PlaylistsActivity manager) {
        shadowOf(manager).clickMenuItem(R.id.menu_add_url);
        return dialog(manager);
    }

    private static AlertDialog dialog(PlaylistsActivity manager) {
        // Idling first lets the dialog fragment that the click requested be shown before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static void setText(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Chooses an item (0 open, 1 edit, 2 delete) of a row's long-press menu. */
    private static void rowMenu(ListView list, int position, int item) {
        // populateItems lays out the ListView's rows, so getChildAt(position) returns a view.
        shadowOf(list).populateItems();
        list.getChildAt(position).performLongClick();
        // The long-press menu is a framework AlertDialog, and clickOnItem picks the entry at the
        // given index.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static String column(Activity activity, String column, String selection, String arg) {
        try (Cursor c = activity.getContentResolver().query(ProviderUris.getInstance().getPlaylistsUri(),
                new String[]{column}, selection, new String[]{arg}, null)) {
            // Returns the first matching row's value, or null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
