/*
 * Tests that RecentPlaylists records opened playlists in the playlists table by access time, so
 * the newest-first query lists each playlist once. open() adds a playlist through
 * addRecentPlaylist and then polls that query until the names match the expected order or the
 * tries run out. The test also checks that getCurrentPlaylistUrl follows the most recent open.
 */
package ru.bellevio.android.iptv.common.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;

@RunWith(RobolectricTestRunner.class)
public class RecentPlaylistsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsRecentPlaylistsAndSwitches() throws Exception {
        RecentPlaylists recent = RecentPlaylists.getInstance(context);
        open(recent, "http://a.example/a.m3u", "A", Arrays.asList("A"));
        open(recent, "http://b.example/b.m3u", "B", Arrays.asList("B", "A"));
        assertEquals("http://b.example/b.m3u", recent.getCurrentPlaylistUrl());

        // Switching back moves A to the top without a second row.
        open(recent, "http://a.example/a.m3u", "A", Arrays.asList("A", "B"));
        assertEquals("http://a.example/a.m3u", recent.getCurrentPlaylistUrl());
    }

    private void open(RecentPlaylists recent, String url, String name, List<String> expected) throws Exception {
        // The short pause gives each open a later playlist_access_time than the one before, so the
        // DESC order is strict.
        Thread.sleep(5);
        recent.addRecentPlaylist(Playlist.builder().setUrl(url).setName(name).build(), -1);
        // Starting at null means the loop runs its first query whatever expected holds.
        List<String> names = null;
        // The row is written on a background thread.
        for (int i = 0; i < 500 && !expected.equals(names); i++) {
            Thread.sleep(10);
            names = new ArrayList<>();
            // The drawer's query: the last five playlists, newest first.
            try (Cursor cursor = context.getContentResolver().query(ProviderUris.getInstance().getPlaylistsUri(),
                    null, null, null, "playlist_access_time DESC LIMIT 5")) {
                while (cursor.moveToNext())
                    names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        // After up to 500 polls of 10 ms (about 5 s), the last names read must match.
        assertEquals(expected, names);
    }
}
