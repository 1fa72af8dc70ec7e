/*
 * Exercises the settings screens end to end under Robolectric. Preferences are toggled and edited
 * through each screen's list and dialogs, and the test checks the stored values, which dependent
 * entries are enabled and which activity gets started. Screens are built with open, rows are
 * tapped with click and PIN dialogs are filled with enter. idle drains the main looper after each
 * step, so dialog results and preference listeners have run before any assertion. Within a test,
 * later steps rely on state that earlier steps left in shared preferences, such as a PIN or a lock
 * flag, so the order of steps matters.
 */
package ru.bellevio.android.iptv.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.PlaylistsActivity;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;
import ru.bellevio.android.iptv.common.app.SettingsActivity;
import ru.bellevio.android.iptv.common.parent.ParentalLockSettings;
import ru.bellevio.android.iptv.common.player.VideoPlayerPreferenceActivity;
import ru.bellevio.android.iptv.common.udpproxy.UdpProxiesActivity;
import ru.bellevio.android.iptv.common.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void screensOpenAndChangesTakeEffect() {
        // AppPreferences is fetched once and read after each change, so it must reflect writes
        // made through the screens.
        SettingsActivity settings = open(SettingsActivity.class);
        AppPreferences prefs = AppPreferences.getInstance(settings);
        Preference internal = settings.findPreference("screen_video_player");
        assertTrue(internal.isEnabled());
        // Switching to the external player disables the internal player's screen and enables the
        // choice of streaming player.
        click(settings, "use_external_player");
        assertFalse(internal.isEnabled());
        assertTrue(settings.findPreference("steaming_player").isEnabled());

        // The user agent is edited, then reset to the built-in one.
        EditTextPreference userAgent = (EditTextPreference) settings.findPreference("user_agent");
        userAgent.setText("Agent/1");
        // setText stores the value at once, and AppPreferences reads it back as the override.
        assertEquals("Agent/1", prefs.getUserAgentOverride());
        click(settings, "user_agent");
        ((AlertDialog) userAgent.getDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // The neutral button's effect is checked only after the looper has run any work it posted.
        idle();
        assertEquals(prefs.getUserAgent(), prefs.getUserAgentOverride());

        // The player screen's number picker: D-pad down raises the controls timeout by a second.
        VideoPlayerPreferenceActivity player = open(VideoPlayerPreferenceActivity.class);
        assertNotNull(player.findPreference("background_play_type"));
        click(player, "video_player_ui_timeout");
        Dialog picker = ((DialogPreference) player.findPreference("video_player_ui_timeout")).getDialog();
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ((AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The timeout is read back in milliseconds: 5000 after one step and OK.
        assertEquals(5000, prefs.getVideoPlayerUiTimeout());

        // With no parental PIN set, the parental screen opens directly and shows its
        // locked-categories entry.
        ParentControlPreferenceActivity parental = open(ParentControlPreferenceActivity.class);
        assertNotNull(parental.findPreference("parental_control_locked_categories"));

        // With a parental PIN the parental screen opens only after it.
        ParentalLockSettings.parentalControl(settings).onLockChanged(settings, "1234");
        // A fresh settings screen is built after the PIN is set, and it is the one that gets
        // tapped.
        SettingsActivity locked = open(SettingsActivity.class);
        click(locked, "screen_parental_control");
        // The tap only shows a PIN dialog, and no activity starts until the right PIN is
        // confirmed.
        assertNull(Shadows.shadowOf(locked).getNextStartedActivity());
        enter("1234");
        assertEquals(ParentControlPreferenceActivity.class.getName(),
                Shadows.shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void externalPlayerPlaysChannels() throws Exception {
        // An installed app that plays video.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent returns the activity's info, and its label is what the chooser
        // lists.
        packages.addActivityIfNotPresent(player).nonLocalizedLabel = "Example Player";
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(player, filter);

        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "use_external_player");
        click(settings, "steaming_player");
        // The streaming-player choice is an androidx AlertDialog listing matching apps, and the
        // single registered app is at position 0.
        ListView apps = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Example Player", apps.getItemAtPosition(0).toString());
        // Picking row 0 stores that app as the streaming player, which the channels screen uses
        // below.
        apps.performItemClick(null, 0, 0);
        idle();

        // Page 1 of the opened channels screen holds the channel list whose rows are tapped.
        ChannelsActivity channels = ScreenTestSupport.open("list.m3u", ScreenTestSupport.PLAYLIST, 3);
        RecyclerView rows = ScreenTestSupport.page(channels, 1).getView().findViewById(R.id.list);
        // Tapping row index 1 sends a view intent aimed at the chosen package, carrying the stream
        // address that the helper builds for /c.
        rows.getChildAt(1).performClick();
        Intent view = Shadows.shadowOf(channels).getNextStartedActivity();
        assertEquals("org.example.player", view.getPackage());
        assertEquals(ScreenTestSupport.stream("/c"), view.getDataString());
    }

    @Test
    public void accessPasswordLocksScreensUntilReset() {
        AccessControlPreferenceActivity access = open(AccessControlPreferenceActivity.class);
        Preference changePin = access.findPreference("access_control_change_pin");
        // With no password yet, the change-PIN entry asks to provide one and the reset entry is
        // disabled.
        assertEquals(access.getString(R.string.provide_pin_code), changePin.getTitle());
        assertFalse(access.findPreference("access_control_reset_parental_control_pin_code").isEnabled());

        // Without a password, locking a screen first asks for a new password.
        click(access, "access_control_lock_playlist_settings");
        // enter always fills the latest dialog, so the two calls answer two dialogs in turn: the
        // new password and its repeat.
        enter("pass");
        enter("pass");
        assertTrue(AppPreferences.getInstance(access).isPlaylistSettingsLocked());
        // Once a password exists, the title switches to changing it and the reset entry becomes
        // available.
        assertEquals(access.getString(R.string.change_pin_code), changePin.getTitle());
        assertTrue(access.findPreference("access_control_reset_parental_control_pin_code").isEnabled());

        // The playlist manager opens only with the password.
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "screen_playlists");
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
        enter("wrong");
        // A wrong password leaves the dialog open with an error on its input layout.
        assertNotNull(((TextInputLayout) ShadowDialog.getLatestDialog().findViewById(R.id.pin_input_layout)).getError());
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
        // The same dialog is still the latest one, so this retry goes into it and the playlist
        // manager starts.
        enter("pass");
        Intent started = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(PlaylistsActivity.class.getName(), started.getComponent().getClassName());
        // The access-control screen itself is always behind it.
        click(settings, "screen_access_control");
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());

        // Reset clears the password and every lock.
        click(access, "access_control_reset_parental_control_pin_code");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the reset with the positive button removes the PIN and clears the playlist
        // lock flag.
        assertFalse(AccessControlLock.of(access).isPinSet());
        assertFalse(AppPreferences.getInstance(access).isPlaylistSettingsLocked());
        assertEquals(access.getString(R.string.provide_pin_code),
                access.findPreference("access_control_change_pin").getTitle());
        // A new settings screen now opens the playlist manager without asking.
        SettingsActivity unlocked = open(SettingsActivity.class);
        click(unlocked, "screen_playlists");
        assertNotNull(Shadows.shadowOf(unlocked).getNextStartedActivity());
    }

    @Test
    public void playlistSettingsFromTheDrawerAskForThePassword() throws Exception {
        ChannelsActivity channels = ScreenTestSupport.open("list.m3u", ScreenTestSupport.PLAYLIST, 3);
        Menu drawer = ((NavigationView) channels.findViewById(R.id.navigation_view)).getMenu();
        // The entry after the one recent playlist.
        drawer.performIdentifierAction(1, 0);
        // Without a lock, the drawer entry starts the playlist manager directly.
        assertEquals(PlaylistsActivity.class.getName(),
                Shadows.shadowOf(channels).getNextStartedActivity().getComponent().getClassName());

        // The password is set through AccessControlLock and the lock flag is written under the key
        // the access screen's switch uses, which skips the dialogs.
        AccessControlLock.of(channels).onLockChanged(channels, "pass");
        PreferenceManager.getDefaultSharedPreferences(channels).edit()
                .putBoolean("access_control_lock_playlist_settings", true).commit();
        // The same drawer entry now shows a PIN dialog, so the wrong and then the right password
        // decide whether anything starts.
        drawer.performIdentifierAction(1, 0);
        enter("wrong");
        assertNull(Shadows.shadowOf(channels).getNextStartedActivity());
        enter("pass");
        assertEquals(PlaylistsActivity.class.getName(),
                Shadows.shadowOf(channels).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeAndLanguageChange() {
        ActivityController<UdpProxiesActivity> proxies = Robolectric.buildActivity(UdpProxiesActivity.class).setup();
        // The proxies screen starts with the dark translucent theme.
        assertEquals(R.style.TranslucentTheme, proxies.get().getThemeResId());
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "theme");
        ListView choices = ((AlertDialog) ((DialogPreference) settings.findPreference("theme")).getDialog()).getListView();
        // Choosing row 1 of the theme list is followed by the light variant below.
        choices.performItemClick(null, 1, 1);
        idle();

        // The older screen notices the theme change on resume: it finishes itself and records a
        // restart intent.
        proxies.pause().resume();
        assertTrue(proxies.get().isFinishing());
        Intent restart = Shadows.shadowOf(proxies.get()).getNextStartedActivity();
        // Building the screen from that intent gives the light theme, and the new instance stays
        // open.
        UdpProxiesActivity light = Robolectric.buildActivity(UdpProxiesActivity.class, restart).setup().get();
        assertEquals(R.style.TranslucentTheme_Light, light.getThemeResId());
        assertFalse(light.isFinishing());

        // A new language asks for a restart first; cancelling keeps the language.
        click(settings, "language");
        ListView languages = ((AlertDialog) ((DialogPreference) settings.findPreference("language")).getDialog()).getListView();
        // Picking a different language first shows a confirmation dialog, which the next step
        // cancels.
        languages.performItemClick(null, 2, 2);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(settings).getString("language", "default"));
    }

    @Test
    public void sendLogBuildsTheMail() {
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "send_log");
        Intent mail = Shadows.shadowOf(settings).getNextStartedActivity();
        if (mail == null) {
            // The test machine has no logcat to read.
            assertEquals("Can't obtain logs", ShadowToast.getTextOfLatestToast());
            // sendLogReport builds the mail from the given text, so the rest of the checks can run
            // without logcat.
            CommonUtils.sendLogReport("log lines", settings);
            mail = Shadows.shadowOf(settings).getNextStartedActivity();
            assertEquals("log lines", mail.getStringExtra(Intent.EXTRA_TEXT));
        }
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        // The mail goes to exactly one recipient.
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    /**
     * Runs the activity through its full setup and then drains the main looper, so work posted
     * during startup has finished.
     */
    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /**
     * Taps the preference's row in the screen's list.
     */
    private static void click(PreferenceActivity activity, String key) {
        // Rows are matched by identity against the list's items, so a key whose preference is not
        // among them taps nothing.
        ListView list = activity.getListView();
        Preference preference = activity.findPreference(key);
        for (int position = 0; position < list.getCount(); position++)
            if (list.getItemAtPosition(position) == preference)
                list.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Assumes the latest dialog is a framework AlertDialog with an R.id.pin_text field and
     * confirms it with its positive button.
     */
    private static void enter(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.pin_text)).setText(pin);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
