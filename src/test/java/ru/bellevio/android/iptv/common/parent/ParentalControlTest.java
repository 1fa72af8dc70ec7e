/*
 * Drives the parental lock through its screens the way a user does: the PIN preference dialogs, a
 * channel's context menu, the category list dialog, the navigation drawer switch and the channel
 * list's play action. Results are checked through LockSettings, through rows in the content
 * provider and through the intents the activity starts. The activity and all-channels fragment
 * fields are set by openChannels, or directly in leavingTheAppLocksAgain, and the helpers adapter,
 * position, contextItem and pinDialog read them. Each dialog step goes through enter, which types
 * a PIN, presses the positive button and idles the main looper so the next dialog or state change
 * can be seen.
 */
package ru.bellevio.android.iptv.common.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.preference.ParentControlPreferenceActivity;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.LockSettings;
import ru.bellevio.android.iptv.common.widget.ParentalControlDialogFragment;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    /**
     * Three channels in three groups. News is locked directly and Cartoons through its Kids
     * category, which leaves Movie as the only open channel, so hiding locked channels takes the
     * list from 3 rows to 1.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Info\",News\nhttp://127.0.0.1/1\n"
            + "#EXTINF:-1 group-title=\"Films\",Movie\nhttp://127.0.0.1/2\n"
            + "#EXTINF:-1 group-title=\"Kids\",Cartoons\nhttp://127.0.0.1/3\n";

    /**
     * Set by openChannels or by leavingTheAppLocksAgain; the row helpers below dereference it, so
     * a test must set it before calling them.
     */
    private ChannelsActivity activity;
    /**
     * The fragment on page 1 of the pager, which lists every channel; adapter and position resolve
     * rows through it.
     */
    private ChannelsRecyclerFragment all;

    @Test
    public void setChangeAndCheckPin() {
        // setup() brings the activity to resumed, so the preference list is populated before click
        // searches it.
        ParentControlPreferenceActivity screen = Robolectric.buildActivity(ParentControlPreferenceActivity.class).setup().get();
        LockSettings lock = ParentalLockSettings.parentalControl(screen);
        assertFalse(lock.isPinSet());
        // The title is captured while no PIN exists; the later inequality check shows the
        // preference title follows whether a PIN is set.
        CharSequence setTitle = screen.findPreference("parental_control_change_pin").getTitle();

        // New PIN flow: "12" is refused with an input error, "1234" moves on to confirmation, and
        // "4321" there mismatches and stores nothing. Re-entering "1234" stores the PIN and turns
        // the lock on.
        click(screen, "parental_control_change_pin");
        enter(latest(), "12");
        assertNotNull(error(latest()));
        enter(latest(), "1234");
        enter(latest(), "4321");
        assertNotNull(error(latest()));
        assertFalse(lock.isPinSet());
        enter(latest(), "1234");
        assertTrue(lock.checkPin("1234"));
        assertTrue(lock.isEnabled());
        assertFalse(setTitle.equals(screen.findPreference("parental_control_change_pin").getTitle()));

        // With a PIN already set, the dialog here takes the new PIN twice; after that "5678"
        // checks and the old "1234" no longer does.
        click(screen, "parental_control_change_pin");
        enter(latest(), "5678");
        enter(latest(), "5678");
        assertTrue(lock.checkPin("5678"));
        assertFalse(lock.checkPin("1234"));
    }

    @Test
    public void lockHideAndPlayBehindThePin() throws Exception {
        openChannels();
        LockSettings lock = ParentalLockSettings.parentalControl(activity);
        // Gives the lock the PIN 1234 without the dialogs, so later PIN prompts in this test
        // accept it.
        lock.onLockChanged(activity, "1234");

        // Lock a channel from its context menu: the PIN comes first.
        contextItem(position("News"), 2);
        // The context action only goes ahead once this PIN is accepted.
        enter(pinDialog(), "1234");
        // Polls instead of asserting once, because the row may appear only after the dialog's work
        // finishes; locked needs exactly one matching row with parental_control=1.
        ScreenTestSupport.waitUntil(() -> locked(ProviderUris.getInstance().getChannelPreferencesUri(), "channel_name", "News"));

        // Lock a category in the parental settings' category list.
        ParentalControlDialogFragment categories = new ParentalControlDialogFragment(activity);
        categories.showDialog();
        // The category rows are cursor rows, and column 1 is compared with the group title;
        // clicking the Kids row toggles its lock.
        ListView rows = ((AlertDialog) categories.getDialog()).getListView();
        for (int i = 0; i < rows.getCount(); i++)
            if ("Kids".equals(((Cursor) rows.getItemAtPosition(i)).getString(1)))
                rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
        // The dialog is dismissed before polling the categories table for the locked Kids row.
        categories.dismiss();
        ScreenTestSupport.waitUntil(() -> locked(ProviderUris.getInstance().getCategoriesUri(), "title", "Kids"));

        // Locked channels are hidden while the lock is on.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hide_parental_lock_channels", true).commit();
        // With hiding on, only Movie is left (1 of 3 rows); turning it off brings back all 3.
        ScreenTestSupport.waitUntil(() -> adapter().getItemCount() == 1);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hide_parental_lock_channels", false).commit();
        ScreenTestSupport.waitUntil(() -> adapter().getItemCount() == 3);
        // News, locked directly, and Cartoons, locked through its category, are both flagged
        // protected.
        assertTrue(adapter().isProtected(adapter().getCursorAt(position("News"))));
        assertTrue(adapter().isProtected(adapter().getCursorAt(position("Cartoons"))));

        // An open channel plays at once; a locked one waits for the right PIN.
        all.playChannel(position("Movie"));
        // played() takes the next started activity, so Movie started at once with no PIN.
        assertEquals("Movie", played().getChannel().getName());
        all.playChannel(position("News"));
        // After idling, a locked channel has started nothing and is waiting on the PIN dialog.
        idle();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // A wrong PIN leaves an error on the same dialog and still starts no player.
        enter(pinDialog(), "0000");
        assertNotNull(error(pinDialog()));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        enter(pinDialog(), "1234");
        assertEquals("News", played().getChannel().getName());
        // The verified PIN opens the lock until it is turned on again.
        assertFalse(lock.isEnabled());
    }

    @Test
    public void leavingTheAppLocksAgain() throws Exception {
        // Launched through ScreenTestSupport.launch instead of openChannels, so the test holds the
        // ActivityController it needs for the lifecycle moves below.
        ActivityController<ChannelsActivity> app = ScreenTestSupport.launch(Uri.fromFile(ScreenTestSupport.writePlaylist("exit.m3u", PLAYLIST)));
        activity = app.get();
        // Waits until the pager has more than one page and page 1 shows all 3 rows before the
        // fragment is read.
        ScreenTestSupport.waitUntil(() -> activity.getViewPager().getAdapter().getCount() > 1
                && ScreenTestSupport.rows(ScreenTestSupport.page(activity, 1)).size() == 3);
        all = (ChannelsRecyclerFragment) ScreenTestSupport.page(activity, 1);
        ParentalLockSettings.parentalControl(activity).onLockChanged(activity, "1234");
        contextItem(position("News"), 2);
        enter(pinDialog(), "1234");
        // Waits until the adapter itself reports News as protected, not only the stored row.
        ScreenTestSupport.waitUntil(() -> adapter().isProtected(adapter().getCursorAt(position("News"))));
        all.playChannel(position("News"));
        // The first play of the locked channel is let through with the right PIN.
        enter(pinDialog(), "1234");
        assertEquals("News", played().getChannel().getName());

        // Back in the app after leaving it, the locked channel asks for the PIN again.
        app.pause().stop().restart().resume();
        // After the pause, stop, restart and resume cycle, the same play starts nothing and a PIN
        // dialog exists again; pinDialog asserts the fragment is present.
        all.playChannel(position("News"));
        idle();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertNotNull(pinDialog());
    }

    @Test
    public void globalSwitch() throws Exception {
        openChannels();
        LockSettings lock = ParentalLockSettings.parentalControl(activity);
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // The switch sits in the action view of the drawer's parental menu item, not in the menu
        // item itself.
        SwitchCompat parental = drawer.getMenu().findItem(R.id.nav_parrental).getActionView().findViewById(R.id.switchId);
        assertFalse(parental.isChecked());

        // Without a PIN, turning it on sets one first.
        parental.performClick();
        // First the new PIN, then its confirmation.
        enter(pinDialog(), "1234");
        enter(pinDialog(), "1234");
        assertTrue(lock.isEnabled());
        assertTrue(parental.isChecked());

        // Turning it off needs the PIN; a wrong one is refused.
        parental.performClick();
        // A wrong PIN shows an error and leaves the lock enabled.
        enter(pinDialog(), "9999");
        assertNotNull(error(pinDialog()));
        assertTrue(lock.isEnabled());
        enter(pinDialog(), "1234");
        assertFalse(lock.isEnabled());
        assertFalse(parental.isChecked());

        // Turning it on again needs no PIN.
        parental.performClick();
        // Idling lets the switch's handling run; no dialog is involved.
        idle();
        assertTrue(lock.isEnabled());
    }

    /**
     * Opens the channel list on the all-channels page in TV mode, with the three-channel playlist
     * loaded.
     */
    private void openChannels() throws Exception {
        // On TV a long press opens the channel's context menu.
        PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("tv_mode", true).commit();
        // The 3 is the row count that ScreenTestSupport.open waits for.
        activity = ScreenTestSupport.open("list.m3u", PLAYLIST, 3);
        activity.getViewPager().setCurrentItem(1);
        all = (ChannelsRecyclerFragment) ScreenTestSupport.page(activity, 1);
        // Lets the page change and its adapter settle before a test reads rows.
        idle();
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees the next launch. It fails if
     * nothing was started, then rebuilds the PlaybackItem from the intent.
     */
    private PlaybackItem played() {
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(player);
        return PlaybackItem.fromIntent(player, activity);
    }

    /**
     * Binds name as a selection argument; true only when exactly one locked row matches, so 0 or
     * duplicate rows both give false.
     */
    private boolean locked(Uri uri, String column, String name) {
        try (Cursor c = activity.getContentResolver().query(uri, null, column + "=? AND parental_control=1",
                new String[]{name}, null)) {
            return c.getCount() == 1;
        }
    }

    private ChannelsAdapter adapter() {
        return all.getAdapter();
    }

    /**
     * Scans rows in order and returns the first whose name matches; an unknown name fails the test
     * with that name as the message.
     */
    private int position(String name) {
        for (int i = 0; i < adapter().getItemCount(); i++)
            if (name.equals(adapter().readName(adapter().getCursorAt(i))))
                return i;
        throw new AssertionError(name);
    }

    /**
     * The row's context menu item, as the activity hands it to its fragments.
     */
    private void contextItem(int position, int itemId) {
        // The menu info the recycler view would attach, carrying both the row position and the
        // adapter's item id.
        final ContextMenu.ContextMenuInfo info =
                new ImprovedRecyclerView.RecyclerContextMenuInfo(position, adapter().getItemId(position));
        // Going through onMenuItemSelected with FEATURE_CONTEXT_MENU lets the activity dispatch
        // the item as it does for a real context menu. The override supplies the info that
        // RoboMenuItem lacks.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    /**
     * Idles first so that a pending fragment transaction has committed before the dialog fragment
     * is looked up by its tag.
     */
    private AlertDialog pinDialog() {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ParentalControlPinDialog");
        assertNotNull(fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * The preference screen shows plain dialogs rather than fragments, so they are reached through
     * ShadowDialog's most recent dialog.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Compares list items by identity with the preference for key, then performs the item click
     * the preference list reacts to.
     */
    private static void click(android.preference.PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int position = 0; position < list.getCount(); position++)
            if (list.getItemAtPosition(position) == screen.findPreference(key))
                list.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Sets the text of the dialog's pin_text field, then presses the positive button.
     */
    private static void enter(AlertDialog dialog, String pin) {
        ((TextView) dialog.findViewById(R.id.pin_text)).setText(pin);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Null while the input layout shows no error.
     */
    private static CharSequence error(Dialog dialog) {
        return ((TextInputLayout) dialog.findViewById(R.id.pin_input_layout)).getError();
    }

    /**
     * Runs every task the main looper has due now, including posted dialog and fragment work.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
