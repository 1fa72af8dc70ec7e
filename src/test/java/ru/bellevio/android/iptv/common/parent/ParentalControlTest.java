package ru.bellevio.android.iptv.common.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.ChannelsListFragment;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.provider.IptvProvider;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.LockSettings;
import ru.bellevio.android.iptv.common.widget.ParentalControlDialogFragment;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    /**
     * Stands where the channels activity will: it hosts a channel list and plays what it is given.
     */
    public static class Host extends AppCompatActivity implements ActivityHost {
        static long playlistId;
        final List<PlaybackItem> played = new ArrayList<>();
        DeferredDialogManager dialogs;
        ChannelsListFragment list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dialogs = new DeferredDialogManager(getSupportFragmentManager());
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.single_pane_container);
            setContentView(content);
            list = new ChannelsListFragment();
            list.setArguments2(playlistId, ChannelCategory.all(), false);
            getSupportFragmentManager().beginTransaction().add(R.id.single_pane_container, list).commitNow();
        }

        @Override
        protected void onResume() {
            super.onResume();
            dialogs.resume();
        }

        @Override
        protected void onPause() {
            dialogs.pause();
            super.onPause();
        }

        public DeferredDialogManager getDialogManager() {
            return dialogs;
        }

        public long getPlaylistId() {
            return playlistId;
        }

        public void playItem(PlaybackItem item) {
            played.add(item);
        }

        public void selectChannel(long id, String title) {
        }

        public ChannelsAdapter.EpgInfoListener getEpgInfoListener() {
            return null;
        }

        public void playTvgChannel(long epgSourceId, int channelNumber, String channelUrl, boolean fromEpg) {
        }

        public boolean isTimeShift() {
            return false;
        }

        public boolean isPaused() {
            return false;
        }

        public boolean isTvMode() {
            return false;
        }

        public boolean isReady() {
            return true;
        }

        public void updateChannel(long id, int number, String name, boolean isProtected) {
        }
    }

    private Host host;
    private LockSettings lock;

    @Before
    public void setUp() {
        SQLiteDatabase db = ((IptvProvider) RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(IptvProvider.getAuthority()).getLocalContentProvider()).getWritableDb();
        ContentValues playlist = new ContentValues();
        playlist.put("playlist_url", "http://127.0.0.1/list.m3u");
        playlist.put("playlist_access_time", 1);
        Host.playlistId = db.insert("playlists", null, playlist);
        String[][] channels = {{"News", "Info"}, {"Movie", "Films"}, {"Cartoons", "Kids"}};
        for (int i = 0; i < channels.length; i++) {
            ContentValues channel = new ContentValues();
            channel.put("playlist_id", Host.playlistId);
            channel.put("url", "http://127.0.0.1/" + i);
            channel.put("number", i + 1);
            channel.put("name", channels[i][0]);
            channel.put("tvg_shift", 0);
            long id = db.insert("channels", null, channel);
            ContentValues category = new ContentValues();
            category.put("title", channels[i][1]);
            ContentValues link = new ContentValues();
            link.put("channel_id", id);
            link.put("category_id", db.insert("categories", null, category));
            db.insert("channel_categories", null, link);
        }
        host = Robolectric.buildActivity(Host.class).setup().get();
        lock = ParentalLockSettings.parentalControl(host);
    }

    @Test
    public void setChangeAndCheckPin() {
        assertFalse(lock.isPinSet());
        assertFalse(lock.isEnabled());
        Preference changePin = new Preference(host);
        PinCodeHelper.bindParentalTitle(changePin);
        CharSequence setTitle = changePin.getTitle();

        changePin.getOnPreferenceClickListener().onPreferenceClick(changePin);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        enter(dialog, "12");
        assertNotNull(error(dialog));
        enter(dialog, "1234");
        enter(dialog, "4321");
        assertNotNull(error(dialog));
        assertFalse(lock.isPinSet());
        enter(dialog, "1234");
        assertFalse(dialog.isShowing());
        assertTrue(lock.checkPin("1234"));
        assertTrue(lock.isEnabled());

        PinCodeHelper.bindParentalTitle(changePin);
        assertFalse(setTitle.equals(changePin.getTitle()));
        changePin.getOnPreferenceClickListener().onPreferenceClick(changePin);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        enter(dialog, "5678");
        enter(dialog, "5678");
        assertTrue(lock.checkPin("5678"));
        assertFalse(lock.checkPin("1234"));
    }

    @Test
    public void lockHideAndPlayBehindThePin() {
        lock.onLockChanged(host, "1234");
        waitFor(() -> adapter().getItemCount() == 3);

        // Lock a channel from its context menu: the PIN comes first.
        contextItem(position("News"), 2);
        enterInFragment("1234");
        waitFor(() -> locked(ProviderUris.getInstance().getChannelPreferencesUri(), "channel_name", "News"));

        // Lock a category from the settings' category list.
        ParentalControlDialogFragment categories = new ParentalControlDialogFragment(host);
        categories.showDialog();
        ListView rows = ((AlertDialog) categories.getDialog()).getListView();
        int kids = -1;
        for (int i = 0; i < rows.getCount(); i++)
            if ("Kids".equals(((Cursor) rows.getItemAtPosition(i)).getString(1)))
                kids = i;
        rows.performItemClick(rows.getChildAt(kids), kids, rows.getItemIdAtPosition(kids));
        categories.dismiss();
        waitFor(() -> locked(ProviderUris.getInstance().getCategoriesUri(), "title", "Kids"));

        // Locked channels are hidden while the lock is on.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("hide_parental_lock_channels", true).commit();
        waitFor(() -> adapter().getItemCount() == 1);
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("hide_parental_lock_channels", false).commit();
        waitFor(() -> adapter().getItemCount() == 3);
        assertTrue(adapter().isProtected(adapter().getCursorAt(position("News"))));
        assertTrue(adapter().isProtected(adapter().getCursorAt(position("Cartoons"))));
        assertFalse(adapter().isProtected(adapter().getCursorAt(position("Movie"))));

        // An open channel plays at once; a locked one waits for the right PIN.
        host.list.playChannel(position("Movie"));
        assertEquals(1, host.played.size());
        host.list.playChannel(position("News"));
        idle();
        assertEquals(1, host.played.size());
        enterInFragment("0000");
        assertNotNull(error(pinDialog()));
        assertEquals(1, host.played.size());
        enterInFragment("1234");
        assertEquals(2, host.played.size());
        assertEquals("News", host.played.get(1).getChannel().getName());
        // The verified PIN opens the lock until it is turned on again.
        assertFalse(lock.isEnabled());
    }

    private boolean locked(android.net.Uri uri, String column, String name) {
        try (Cursor c = host.getContentResolver().query(uri, null, column + "=? AND parental_control=1",
                new String[]{name}, null)) {
            return c.getCount() == 1;
        }
    }

    private ChannelsAdapter adapter() {
        return host.list.getAdapter();
    }

    private int position(String name) {
        for (int i = 0; i < adapter().getItemCount(); i++)
            if (name.equals(adapter().readName(adapter().getCursorAt(i))))
                return i;
        throw new AssertionError(name);
    }

    private void contextItem(int position, int itemId) {
        final ImprovedRecyclerView.RecyclerContextMenuInfo info =
                new ImprovedRecyclerView.RecyclerContextMenuInfo(position, adapter().getItemId(position));
        host.list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    private Dialog pinDialog() {
        DialogFragment fragment = (DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("ParentalControlPinDialog");
        return fragment == null ? null : fragment.getDialog();
    }

    private void enterInFragment(String pin) {
        idle();
        Dialog dialog = pinDialog();
        assertNotNull(dialog);
        enter((AlertDialog) dialog, pin);
    }

    private static void enter(AlertDialog dialog, String pin) {
        ((TextView) dialog.findViewById(R.id.pin_text)).setText(pin);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static CharSequence error(Dialog dialog) {
        return ((TextInputLayout) dialog.findViewById(R.id.pin_input_layout)).getError();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists load on loader threads and writes go through the writer thread.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
