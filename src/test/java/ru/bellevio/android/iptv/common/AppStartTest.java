package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.bellevio.android.iptv.common.app.App;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;

/**
 * The app starts and opens its launcher. It is also the start command: with -Dplaylist=<path or
 * URL> the launcher opens that playlist, and the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndShowsLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        String playlist = System.getProperty("playlist");
        Uri data = playlist == null || playlist.isEmpty() ? null
                : playlist.contains("://") ? Uri.parse(playlist) : Uri.fromFile(new File(playlist));
        assertEquals(ChannelsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName());
        ChannelsActivity activity = ScreenTestSupport.launch(data).get();
        assertFalse(activity.isFinishing());
        if (data == null) {
            // A first start has no playlist yet: the pages are empty and the panel says so.
            ScreenTestSupport.waitUntil(() -> activity.getPagerProgress().isShown());
            assertEquals(activity.getString(R.string.playlist_empty), activity.getPagerProgress().getMessage().toString());
        } else {
            ScreenTestSupport.waitUntil(() -> !activity.isLoading() && activity.getPlaylistId() >= 0
                    && (activity.getPagerProgress().isShown() || !ScreenTestSupport.rows(
                    ScreenTestSupport.page(activity, activity.getViewPager().getCurrentItem())).isEmpty()));
        }
        System.out.println(ScreenTestSupport.describe(activity));
    }
}
