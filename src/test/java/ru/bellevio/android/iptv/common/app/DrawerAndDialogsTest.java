/*
 * Tests the channels screen's drawer and dialogs. It covers switching between recent playlists in
 * the drawer, the about dialog's link to the licenses screen, the exit that needs a second back
 * press, and the warning shown when there is no Wi-Fi. Settings are written to the default shared
 * preferences before launch, and dialogs are found as the fragment tagged "dialog".
 */
package ru.bellevio.android.iptv.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.PLAYLIST;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.launch;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.page;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.rows;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.waitUntil;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.writePlaylist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.bellevio.android.iptv.common.LicensesActivity;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.dialog.AboutFragment;
import ru.bellevio.android.iptv.common.dialog.WifiSettingsDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndDialogsTest {

    @Test
    public void recentPlaylistsSwitchInTheDrawer() throws Exception {
        // The controller is kept so a new intent can be delivered to this same activity later.
        ActivityController<ChannelsActivity> controller = launch(Uri.fromFile(writePlaylist("first.m3u", PLAYLIST)));
        ChannelsActivity first = controller.get();
        waitUntil(() -> rows(page(first, 1)).size() == 3);
        Uri second = Uri.fromFile(writePlaylist("second.m3u", "#EXTM3U\n#EXTINF:-1,Delta\nhttp://127.0.0.1/d\n"));
        // newIntent hands the VIEW intent to the running activity, so the same instance first then
        // shows Delta and takes the second file's name as its title.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, second));
        waitUntil(() -> rows(page(first, 1)).equals(Arrays.asList("Delta")));
        assertEquals("second.m3u", first.getSupportActionBar().getTitle().toString());

        // The drawer lists the playlist opened before; choosing it opens it again.
        NavigationView drawer = first.findViewById(R.id.navigation_view);
        assertEquals("first.m3u", drawer.getMenu().findItem(1).getTitle().toString());
        // performIdentifierAction with flags 0 runs the item's selection as a tap would. The wait
        // checks both the rows and the title.
        drawer.getMenu().performIdentifierAction(1, 0);
        waitUntil(() -> rows(page(first, 1)).size() == 3
                && "first.m3u".contentEquals(first.getSupportActionBar().getTitle()));
    }

    @Test
    public void aboutLeadsToTheLicenses() {
        ChannelsActivity activity = launch((Uri) null).get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        // The about dialog arrives through the fragment manager, hence the wait before reading it.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AboutFragment);
        Dialog about = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // findText returns the first TextView holding styled (Spanned) text, which is where the
        // clickable span lives.
        TextView text = findText(about.getWindow().getDecorView());
        Spanned spanned = (Spanned) text.getText();
        assertTrue(spanned.toString().startsWith("Version 1.0\n"));
        // Calling the first span's onClick stands in for a tap on the link. The activity it starts
        // is recorded by the shadow, not run.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);

        Intent licenses = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), licenses.getComponent().getClassName());
        // The screen is built from the recorded intent here, so the test can check which asset its
        // WebView loads.
        LicensesActivity screen = Robolectric.buildActivity(LicensesActivity.class, licenses).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void exitAsksForASecondBack() {
        // check_wifi_state is turned off so that this start is not met by the Wi-Fi dialog that
        // wifiWarningWithoutWifi expects.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("press_back_twice_to_exit", true).putBoolean("check_wifi_state", false).commit();
        ChannelsActivity activity = launch((Uri) null).get();
        activity.onBackPressed();
        // The first back press only shows the confirmation toast; the second one finishes the
        // activity.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.exit_confirm_toast), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiWarningWithoutWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network with Wi-Fi disabled is the state in which the screen shows
        // the Wi-Fi dialog.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        ChannelsActivity activity = launch((Uri) null).get();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof WifiSettingsDialog);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        // "Don't show again", then "no": the check is off for later starts.
        ((CheckBox) dialog.findViewById(2131296627)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted before the preference is read.
        ShadowLooper.idleMainLooper();
        // The default of true means only a stored false can pass.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("check_wifi_state", true));
    }

    /**
     * A depth-first search for the first TextView whose text is Spanned, or null when there is
     * none.
     */
    private static TextView findText(android.view.View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
