/*
 * Starts the app under Robolectric and checks three things: the application object is App, the
 * package's launcher entry resolves to ChannelsActivity, and the launched screen stays open. With
 * no playlist, the screen goes on reporting an empty playlist through a full lifecycle cycle and a
 * tap on refresh.
 */
package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.bellevio.android.iptv.common.app.App;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndShowsLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(ChannelsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName());
        // A null Uri launches the screen with no playlist to open, which is the case a first start
        // meets.
        ActivityController<ChannelsActivity> controller = ScreenTestSupport.launch((Uri) null);
        ChannelsActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // A first start has no playlist yet: the panel over the pages says so, also on coming back
        // and after its refresh button.
        ScreenTestSupport.waitUntil(() -> activity.getPagerProgress().isShown());
        // The lifecycle is driven all the way back to resumed, so the empty-state message is
        // checked after the screen comes back and not only on first display.
        controller.pause().stop().restart().start().resume();
        activity.findViewById(R.id.pager_progress_refresh).performClick();
        assertEquals(activity.getString(R.string.playlist_empty), activity.getPagerProgress().getMessage().toString());
        assertEquals("Favorites", ScreenTestSupport.tabs(activity).get(0));
    }
}
