/*
 * Imports small XMLTV guides into the app's guide store and checks how they are read back. The
 * checks cover the now-and-next strip under a channel row, the current programme in the channels
 * screen's list view, and a channel's programme list split into days. programme formats one XMLTV
 * programme element, and importGuide wraps programmes for channel a in a document and imports it
 * with an index holding only that id. Times come from the current hour or from a fixed midnight,
 * so the expected titles do not depend on when the test runs.
 */
package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epg.core.storage.cursor.ProgramList;
import lib.core.data.tvg.TvgImporterTest;
import lib.core.util.model.index.TvgIndex;
import ru.bellevio.android.iptv.common.ChannelsListFragment;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.widget.recycler.TvgChannelsAdapter;
import ru.bellevio.android.tvg.provider.contract.ProgramsContract;
import tvg.lib.data.store.TvgRepository;
import tvg.lib.data.store.TvgSettings;
import tvg.lib.model.channel.impl.ChannelItemImpl;

/** The guide as the channel lists and the schedule screens read it. */
@RunWith(RobolectricTestRunner.class)
public class GuideReadTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Times are written in the yyyyMMddHHmmss form with a numeric offset for the default zone, so
     * each one parses back to the same instant.
     */
    private static String programme(String channel, long start, long end, String title) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        return "<programme start=\"" + format.format(new Date(start)) + "\" stop=\"" + format.format(new Date(end))
                + "\" channel=\"" + channel + "\"><title>" + title + "</title></programme>";
    }

    private void importGuide(String programmes) throws Exception {
        String xml = "<tv><channel id=\"a\"><display-name>Alpha</display-name></channel>" + programmes + "</tv>";
        TvgImporterTest.importData(context, xml.getBytes(StandardCharsets.UTF_8), false,
                new TvgIndex.Builder().addId("a").build());
    }

    @Test
    public void nowAndNextUnderChannels() throws Exception {
        // Truncates now to the start of the current UTC hour, e.g. 10:37:12 becomes 10:00:00.
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        importGuide(programme("a", hour - HOUR, hour, "Before") + programme("a", hour, hour + HOUR, "Now")
                + programme("a", hour + HOUR, hour + 2 * HOUR, "Later"));
        Context themed = new ContextThemeWrapper(context, R.style.Theme_Dark);
        TvgChannelsAdapter adapter = new TvgChannelsAdapter(themed, false, ChannelCategory.all());
        RecyclerView list = new RecyclerView(themed);
        list.setLayoutManager(new LinearLayoutManager(themed));
        list.setAdapter(adapter);
        // The second row finds the guide by its name and is shifted one hour later.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "playlist_id", "url", "number", "name", "logo",
                "tvg_id", "tvg_name", "tvg_shift", "codec", "chromecast_codec", "aspect_ratio", "scale",
                "audio_track", "subtitles_track", "category_parental_control"});
        // Row 1 finds guide channel a through its tvg_id and has no shift.
        rows.addRow(new Object[]{1, 1, "u1", 1, "One", null, "a", null, 0, null, null, null, null, null, null, null});
        // Row 2 has no tvg_id; its name matches the display name Alpha, and tvg_shift is 1.
        rows.addRow(new Object[]{2, 1, "u2", 2, "Alpha", null, null, null, 1, null, null, null, null, null, null, null});
        adapter.swapCursor(rows);
        // Programmes are loaded away from the test thread, so this waits up to about ten seconds
        // (200 × 50 ms) until row 1's entry exists and is not outdated.
        for (int i = 0; i < 200 && (adapter.getProgramAt(1) == null || adapter.getProgramAt(1).isOutdated()); i++) {
            Thread.sleep(50);
        }
        // Delivers the updates that the loaded programmes posted to the main thread.
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // Binding row 0, which has no shift, shows the current programme first and the next one
        // second.
        adapter.onBindViewHolder(holder, 0);
        ViewGroup strip = holder.itemView.findViewById(R.id.epg_programs);
        assertTrue(((TextView) strip.getChildAt(0)).getText().toString().startsWith("Now"));
        assertTrue(((TextView) strip.getChildAt(1)).getText().toString().endsWith("Later"));
        // Shifted one hour later, Before moves from hour − 1h to hour and now runs from hour to
        // hour + 1h. That slot contains the current time, so it is row 1's current programme and
        // ends at hour + 1h.
        assertEquals("Before", adapter.getProgramAt(1).getCurrent().getTitle());
        assertEquals(hour + HOUR, adapter.getProgramAt(1).getCurrent().getEndTime());
        // Detached lists stop looking up programmes.
        list.setAdapter(null);
    }

    @Test
    public void listViewShowsCurrentProgramme() throws Exception {
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        importGuide(programme("a", hour, hour + HOUR, "Now"));
        ChannelsActivity activity = ScreenTestSupport.open("now.m3u",
                "#EXTM3U\n#EXTINF:-1 tvg-id=\"a\",One\nhttp://127.0.0.1/one\n", 1);
        shadowOf(activity).clickMenuItem(110);
        // The wait passes only once page 1 is a ChannelsListFragment whose first row's text starts
        // with the channel name, the current title and an opening parenthesis.
        ScreenTestSupport.waitUntil(() -> ScreenTestSupport.page(activity, 1) instanceof ChannelsListFragment
                && ScreenTestSupport.rows(ScreenTestSupport.page(activity, 1)).toString().startsWith("[One Now ("));
    }

    @Test
    public void scheduleByDay() throws Exception {
        // Forces UTC, so day boundaries fall at the UTC midnight used below, and the previous zone
        // is restored even if the check fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            checkScheduleByDay();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void checkScheduleByDay() throws Exception {
        long midnight = 1893456000000L; // 2030-01-01 00:00 UTC
        // Unshifted, Film runs 20–22h, News 23–24h and Night 24–25h after that midnight.
        importGuide(programme("a", midnight + 20 * HOUR, midnight + 22 * HOUR, "Film")
                + programme("a", midnight + 23 * HOUR, midnight + 24 * HOUR, "News")
                + programme("a", midnight + 24 * HOUR, midnight + 25 * HOUR, "Night"));
        ChannelItemImpl channel = new ChannelItemImpl(1, "One", null, null, "A", null, 1, null, null, null);
        // getChannelId resolves this channel item to the id of the imported guide channel, which
        // the query filters on.
        Long id = TvgRepository.getInstance(context).getChannelId(channel);
        // Programmes come back ordered by start time, the order that ProgramList's positions and
        // days follow.
        Cursor cursor = context.getContentResolver().query(ProgramsContract.getContentUri(), null, "channel_id=?",
                new String[]{String.valueOf(id)}, "start_time");
        ProgramList list = new ProgramList();
        list.setCursor(cursor);
        // After the shift, Film runs 21–23h on the first day, while News (24–25h) and Night
        // (25–26h) fall on the second.
        list.applySettings(TvgSettings.getInstance(context).forChannel(channel));
        // Shifted by one hour, News starts on the second day.
        assertEquals(2, list.getDayCount());
        assertEquals(midnight + 24 * HOUR, list.getDayStart(1));
        assertEquals(1, list.getFirstPositionOfDay(1));
        assertEquals(3, list.getFirstPositionOfDay(2));
        assertEquals(1, list.getDayIndex(midnight + 30 * HOUR));
        // 60h is past the last day, so no day index is found.
        assertEquals(-1, list.getDayIndex(midnight + 60 * HOUR));
        // 25h plus 1 ms falls in Night's shifted slot of 25–26h, and getTitle then reads Night.
        assertEquals(2, list.findPosition(midnight + 25 * HOUR + 1, 1, 3));
        assertEquals("Night", list.getTitle());
        // 30h is after every shifted programme has ended at 26h, so no position is found.
        assertEquals(-1, list.findPosition(midnight + 30 * HOUR, 1, 3));
        cursor.close();
    }
}
