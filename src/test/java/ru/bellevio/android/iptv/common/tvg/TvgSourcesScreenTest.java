/*
 * Checks that a guide source added from a local XMLTV file shows up in the sources list, and that
 * its context item removes both the row and the guide's channel mapping. A playlist is added
 * first. The guide file is then written to the cache dir and registered by its file URI. The await
 * helper pumps the main looper until the repository resolves the test channel. Only then is the
 * activity built and its single-pane fragment's list polled, because the list loads
 * asynchronously.
 */
package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lib.core.data.tvg.TvgImporterTest;
import ru.bellevio.android.iptv.common.loader.TvgSourcesJobsTest;
import tvg.lib.data.store.TvgRepository;
import tvg.lib.model.channel.impl.ChannelItemImpl;

/** The guide sources screen: a source added from a file, listed, then removed with its guide. */
@RunWith(RobolectricTestRunner.class)
public class TvgSourcesScreenTest {

    /**
     * Robolectric's application context, which the repository, the cache dir and the source
     * helpers all read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The channel whose id mapping appears after the import and disappears after removal;
     * getChannelId on it is the test's signal for both.
     */
    private final ChannelItemImpl one = new ChannelItemImpl(1, "One", null, null, "one.tv", null, 0, null, null, null);

    /**
     * Polls up to 300 times. Each pass runs 100 ms of virtual main-looper time and then sleeps 20
     * ms of real time so background work can progress, which gives about 6 s of real waiting
     * before the final assert fails.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void removeSourceDropsItsGuide() throws Exception {
        TvgSourcesJobsTest.addPlaylist(context, "http://127.0.0.1/list.m3u", null);
        File file = new File(context.getCacheDir(), "guide.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(TvgImporterTest.XMLTV.getBytes(StandardCharsets.UTF_8));
        }
        // A file URI, so the guide is read from disk; the same string is compared later with the
        // row's url column.
        String url = Uri.fromFile(file).toString();
        TvgSourceUtils.addSource(context, url, "Guide", true);
        // Adding the source starts the import in the background, and the channel id appears only
        // once the import has stored the guide.
        await(() -> TvgRepository.getInstance(context).getChannelId(one) != null);

        // The activity is built after the import, so the list loads with the source already
        // stored.
        FragmentActivity activity = Robolectric.buildActivity(TvgSourcesActivity.class).setup().get();
        TvgSourcesFragment fragment = (TvgSourcesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("single_pane");
        ListView list = fragment.getListView();
        // A header, then the source.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 1 skips the header; each adapter item is a cursor positioned on its row.
        Cursor row = (Cursor) list.getAdapter().getItem(1);
        assertEquals(url, row.getString(row.getColumnIndexOrThrow("url")));
        // Sends the context item with this row's position and id; a true result means the fragment
        // handled it.
        assertTrue(fragment.onContextItem(new RoboMenuItem(2131296535), 1, list.getAdapter().getItemId(1)));
        await(() -> TvgRepository.getInstance(context).getChannelId(one) == null);
        // The header goes too: with no sources left the count reaches 0, not 1.
        await(() -> list.getAdapter().getCount() == 0);
    }
}
