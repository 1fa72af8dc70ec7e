/*
 * Imports a two-programme guide for one.tv and opens a channel's schedule, either inside the
 * player or on its own screen. It then opens the information dialog for the past programme and
 * checks that playing it uses the catch-up address. The channel has append-style catch-up with the
 * source ?utc={utc}, so the expected address is the stream URL plus the programme's start in epoch
 * seconds. Both tests run through withPastHourToday so the past hour lands on today's page, and
 * await drains the main looper while loading in the background finishes. tearDown shuts down the
 * player activity and any playback service still held.
 */
package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lib.core.data.tvg.TvgImporterTest;
import lib.core.util.model.index.TvgIndex;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/** A channel's schedule in the player and on its own screen, its programme info and catch-up from it. */
@RunWith(RobolectricTestRunner.class)
public class ProgramScheduleScreenTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by checkSchedule, so that tearDown can take the player through the end of its
     * lifecycle.
     */
    private ActivityController<VideoActivity> player;

    private static String programme(long start, long end, String title, String desc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        return "<programme start=\"" + format.format(new Date(start)) + "\" stop=\"" + format.format(new Date(end))
                + "\" channel=\"one.tv\"><title>" + title + "</title><desc>" + desc + "</desc></programme>";
    }

    /**
     * Tries up to 200 times, idling the main looper and sleeping 20 ms on each pass (about four
     * seconds), then fails if the condition still does not hold.
     */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Measures and lays out the view at exactly 800×1600 pixels, so a RecyclerView creates child
     * views for its rows; it returns the same view so calls can be chained.
     */
    private static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 1600);
        return view;
    }

    @After
    public void tearDown() {
        if (player != null) {
            // Walks the activity through pause, stop and destroy in lifecycle order.
            player.pause().stop().destroy();
        }
        // The playback service is destroyed separately, through whatever instance the holder still
        // references.
        PlaybackService service = PlaybackServiceHolder.getService();
        if (service != null) {
            service.onDestroy();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playerScheduleProgrammeInfoAndCatchup() throws Exception {
        withPastHourToday(this::checkSchedule);
    }

    @Test
    public void scheduleScreenFromChannelListProgrammeInfoAndCatchup() throws Exception {
        withPastHourToday(this::checkScheduleScreen);
    }

    /** Runs the check in a zone where the past hour is on the same day as the current one. */
    private static void withPastHourToday(Check check) throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // When the current UTC hour is 0, the past hour falls on the previous UTC day. In
        // GMT+02:00, 23:00 and 00:00 UTC become 01:00 and 02:00 on the same local day.
        TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() / HOUR % 24 == 0 ? "GMT+02:00" : "GMT"));
        try {
            check.run();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private interface Check {
        void run() throws Exception;
    }

    /** Imports a guide with a past and a current programme for one.tv; returns the current hour. */
    private long importGuide() throws Exception {
        // Start of the current UTC hour, so the past programme is the full previous hour.
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        String xml = "<tv><channel id=\"one.tv\"><display-name>One</display-name></channel>"
                + programme(hour - HOUR, hour, "Past", "Earlier") + programme(hour, hour + HOUR, "Now", "Live now") + "</tv>";
        TvgImporterTest.importData(context, xml.getBytes(StandardCharsets.UTF_8), false,
                new TvgIndex.Builder().addId("one.tv").build());
        return hour;
    }

    private void checkScheduleScreen() throws Exception {
        long hour = importGuide();
        // The first channel has the guide id and catch-up attributes, and the second has neither.
        ChannelsActivity channels = ScreenTestSupport.open("guide.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"one.tv\""
                + " catchup=\"append\" catchup-source=\"?utc={utc}\" catchup-days=\"3\",One\nhttp://127.0.0.1/one\n"
                + "#EXTINF:-1,Two\nhttp://127.0.0.1/two\n", 2);
        RecyclerView rows = ScreenTestSupport.page(channels, 1).getView().findViewById(R.id.list);

        // A long press selects the row; "TV guide" in the selection bar opens its schedule: Past, Now today.
        FragmentActivity schedule = openGuide(channels, rows.getChildAt(0));
        ViewPager pager = schedule.findViewById(R.id.viewPager);
        // Waits first for the day pages to load, then for today's page to list both programmes.
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        RecyclerView today = (RecyclerView) pager.getChildAt(pager.getCurrentItem());
        await(() -> today.getAdapter().getItemCount() == 2);
        // Row 0 is the past programme, because the page lists programmes by start time.
        layout(today).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The info dialog is a child fragment of the fragment tagged schedule.
        View info = ((ProgramInfoDialog) schedule.getSupportFragmentManager().findFragmentByTag("schedule")
                .getChildFragmentManager().findFragmentByTag("dialog")).requireView();
        assertEquals("Past", ((TextView) info.findViewById(R.id.title)).getText().toString());

        // Its play opens the player with the catch-up address.
        info.findViewById(R.id.play_button).performClick();
        // e.g. for an hour of 1,700,000,000,000 ms, Past starts at 1,699,996,400,000 ms, which
        // gives utc=1699996400.
        assertEquals("http://127.0.0.1/one?utc=" + (hour - HOUR) / 1000,
                PlaybackItem.fromIntent(shadowOf(schedule).getNextStartedActivity(), context).getUri().toString());

        // A channel with no guide opens the screen with no days.
        ViewPager none = openGuide(channels, rows.getChildAt(1)).findViewById(R.id.viewPager);
        // With no guide nothing finishes loading to wait for, so the test sleeps briefly and
        // drains the looper before checking that the pager never received an adapter.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(none.getAdapter());
    }

    /** Chooses "TV guide" for a long-pressed row and builds the screen that it starts. */
    private static FragmentActivity openGuide(ChannelsActivity channels, View row) {
        row.performLongClick();
        ScreenTestSupport.menuWith(channels.getWindow().getDecorView(), 5).performIdentifierAction(5, 0);
        // Robolectric only records the started intent, so the schedule screen is built from it
        // here.
        return Robolectric.buildActivity(ProgramScheduleActivity.class, shadowOf(channels).getNextStartedActivity())
                .setup().get();
    }

    private void checkSchedule() throws Exception {
        long hour = importGuide();
        ChannelsActivity channels = ScreenTestSupport.open("guide.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"one.tv\""
                + " catchup=\"append\" catchup-source=\"?utc={utc}\" catchup-days=\"3\",One\nhttp://127.0.0.1/one\n", 1);
        ((RecyclerView) ScreenTestSupport.page(channels, 1).getView().findViewById(R.id.list)).getChildAt(0).performClick();
        // The player is built from the intent that the channel tap recorded and kept in player for
        // tearDown.
        player = Robolectric.buildActivity(VideoActivity.class, shadowOf(channels).getNextStartedActivity()).setup();
        VideoActivity activity = player.get();
        ShadowLooper.idleMainLooper();

        // D-pad right on the focused row of the player's channel list opens its schedule: Past, Now.
        activity.findViewById(R.id.focus).performClick();
        ShadowLooper.idleMainLooper();
        // Lays out the channel list so that row 0 exists and can take focus before D-pad right is
        // sent.
        layout((RecyclerView) activity.findViewById(R.id.fragment).findViewById(R.id.list)).getChildAt(0).requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        View schedule = activity.findViewById(R.id.schedule_fragment);
        RecyclerView programmes = schedule.findViewById(R.id.schedule_list);
        // layout returns its argument, so the first clause only lays out the day list on each pass
        // and never fails the wait.
        await(() -> layout(schedule.findViewById(R.id.schedule_day_list)) != null
                && programmes.getAdapter() != null && programmes.getAdapter().getItemCount() == 2);
        layout(programmes).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Inside the player the dialog belongs to the fragment hosting the schedule view rather
        // than to an activity-level tag.
        View info = ((ProgramInfoDialog) FragmentManager.findFragment(schedule).getChildFragmentManager()
                .findFragmentByTag("dialog")).requireView();
        assertEquals("Past", ((TextView) info.findViewById(R.id.title)).getText().toString());

        // Its play plays the catch-up address.
        info.findViewById(R.id.play_button).performClick();
        ShadowLooper.idleMainLooper();
        // Here playing goes straight to the playback service, so the catch-up address is read from
        // its current source.
        assertEquals("http://127.0.0.1/one?utc=" + (hour - HOUR) / 1000,
                PlaybackServiceHolder.getService().getCurrentSource().getUri().toString());
    }
}
