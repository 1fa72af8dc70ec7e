package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lib.core.data.tvg.TvgImporterTest;
import lib.core.util.model.index.TvgIndex;
import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.loader.TvgSourcesJobsTest;
import ru.bellevio.android.iptv.common.provider.ProviderUris;

/** A channel's schedule screen, its programme info and catch-up from it. */
@RunWith(RobolectricTestRunner.class)
public class ProgramScheduleScreenTest {

    private static final long HOUR = 3600000L;
    private static final String LIST = "http://127.0.0.1/list.m3u";
    private final Context context = RuntimeEnvironment.getApplication();

    private static String programme(long start, long end, String title, String desc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        return "<programme start=\"" + format.format(new Date(start)) + "\" stop=\"" + format.format(new Date(end))
                + "\" channel=\"one.tv\"><title>" + title + "</title><desc>" + desc + "</desc></programme>";
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void scheduleByDayProgrammeInfoAndCatchup() throws Exception {
        // A zone where the past hour is on the same day as the current one.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() / HOUR % 24 == 0 ? "GMT+02:00" : "GMT"));
        try {
            checkSchedule();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void checkSchedule() throws Exception {
        long playlistId = TvgSourcesJobsTest.addPlaylist(context, LIST, new CatchupInfo(ImportMode.APPEND, "?utc={utc}", 3));
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        String xml = "<tv><channel id=\"one.tv\"><display-name>One</display-name></channel>"
                + programme(hour - 50 * HOUR, hour - 49 * HOUR, "Old", "") + programme(hour - HOUR, hour, "Past", "Earlier")
                + programme(hour, hour + HOUR, "Now", "Live now") + "</tv>";
        TvgImporterTest.importData(context, xml.getBytes(StandardCharsets.UTF_8), false,
                new TvgIndex.Builder().addId("one.tv").build());
        PlaybackManager.getInstance().setPlaylist(new Playlist(playlistId, "List", LIST, null, null));
        // Playback goes to a chosen external player, which shows the url it is given.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_external_player", true)
                .putString("steaming_player", "org.example.player").commit();
        long channelId;
        try (Cursor c = context.getContentResolver().query(ProviderUris.getInstance().getChannelsUri(),
                new String[]{"_id"}, null, null, null)) {
            c.moveToFirst();
            channelId = c.getLong(0);
        }

        FragmentActivity activity = Robolectric.buildActivity(ProgramScheduleActivity.class,
                new Intent(context, ProgramScheduleActivity.class).putExtra("playlist_id", playlistId)
                        .putExtra("_id", channelId).putExtra(Intent.EXTRA_TITLE, "One")).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertEquals(1, pager.getCurrentItem());

        // Today's list: Past, Now.
        RecyclerView today = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            if (list.getAdapter().getItemCount() == 2) {
                today = list;
            }
        }
        today.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        today.layout(0, 0, 800, 1600);
        today.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        ProgramInfoDialog dialog = (ProgramInfoDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("schedule").getChildFragmentManager().findFragmentByTag("dialog");
        View info = dialog.requireView();
        assertEquals("Past", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals("Earlier", ((TextView) info.findViewById(R.id.program_description)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.time)).getText().toString().contains(" - "));

        View play = info.findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/one?utc=" + (hour - HOUR) / 1000, started.getData().toString());
    }
}
