/*
 * Drives the UDP proxy settings screen under Robolectric: it turns proxy use on, adds proxies
 * through the editor dialog, then selects, edits and deletes one, and finally turns use off. Each
 * step acts on views and then idles the main looper so posted work and dialog fragments settle.
 * The list reloads asynchronously, so waitFor polls the ListView until its count matches. Results
 * are read back through AppPreferences, CommonUtils.getProxyId and a direct provider query, which
 * covers both the stored rows and the selection.
 */
package ru.bellevio.android.iptv.common.udpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.function.BooleanSupplier;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class UdpProxyTest {

    private UdpProxiesActivity activity;
    private ListView list;

    /**
     * A fresh activity for each test, taken through setup so it is created, started and resumed.
     */
    @Before
    public void setUp() {
        ActivityController<UdpProxiesActivity> controller = Robolectric.buildActivity(UdpProxiesActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
    }

    @Test
    public void addEditSelectSwitchAndDelete() {
        SwitchCompat use = activity.findViewById(R.id.switch_widget);
        // Clicks only when the switch is off, so it ends checked whatever the stored preference
        // was.
        if (!use.isChecked())
            use.performClick();
        assertTrue(AppPreferences.getInstance(activity).isProxyUse());

        // Add from the empty list's button: an empty host and a port out of range are refused,
        // the dialog stays open.
        AlertDialog dialog = openEditor(R.id.add_button);
        save(dialog, "", "1234");
        // 70000 is above 65535, the largest UDP port, so this entry is refused as well.
        save(dialog, "127.0.0.1", "70000");
        assertTrue(dialog.isShowing());
        // count() queries the provider directly, which proves no row was written and not merely
        // that the list is stale.
        assertEquals(0, count());
        save(dialog, "127.0.0.1", "4022");
        assertFalse(dialog.isShowing());
        waitFor(() -> list.getCount() == 1);
        long first = list.getItemIdAtPosition(0);
        // The first proxy added becomes the selected one.
        assertEquals(first, CommonUtils.getProxyId(activity));

        AlertDialog second = openEditor(R.id.add_item);
        save(second, "127.0.0.2", "5000");
        waitFor(() -> list.getCount() == 2);
        // The newest proxy is now selected, so this id is the second row's.
        long secondId = CommonUtils.getProxyId(activity);

        // Select the first one with its radio button.
        int firstPosition = list.getItemIdAtPosition(0) == first ? 0 : 1;
        // The position is found from the stored id, so no row order is assumed; the click goes
        // through the ListView's item-click path.
        list.performItemClick(list.getChildAt(firstPosition), firstPosition, first);
        assertEquals(first, CommonUtils.getProxyId(activity));

        // Edit it through its context menu; the selected proxy's settings follow.
        contextItem(firstPosition, R.id.edit_item);
        // The edit item opens the same editor dialog, prefilled with the row's address.
        AlertDialog editor = latestDialog();
        assertEquals("127.0.0.1", ((EditText) editor.findViewById(R.id.proxyAddress)).getText().toString());
        save(editor, "127.0.0.9", "4023");
        // Saving an edit to the selected proxy also writes its address into the preferences.
        assertEquals("127.0.0.9", AppPreferences.getInstance(activity).getProxyIpAddress());

        // Delete the selected one: the other one becomes the selected proxy.
        contextItem(firstPosition, R.id.remove_item);
        waitFor(() -> list.getCount() == 1);
        assertEquals(secondId, CommonUtils.getProxyId(activity));

        use.performClick();
        assertFalse(AppPreferences.getInstance(activity).isProxyUse());
        // Turning use off leaves the list INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    /**
     * Lays out the window first, then clicks the view and returns the editor dialog the click
     * opened.
     */
    private AlertDialog openEditor(int viewId) {
        layout();
        activity.findViewById(viewId).performClick();
        return latestDialog();
    }

    /**
     * Idles the looper so the dialog fragment's transaction commits, then returns the dialog of
     * the first added UdpProxyEditDialog that has one; if there is none, the AssertionError fails
     * the test.
     */
    private AlertDialog latestDialog() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof UdpProxyEditDialog && ((DialogFragment) f).getDialog() != null && f.isAdded())
                return (AlertDialog) ((DialogFragment) f).getDialog();
        throw new AssertionError("no editor");
    }

    /**
     * Measures and lays out the whole window at a fixed 480 by 800, so the list builds its row
     * views and the buttons get bounds before they are clicked.
     */
    private void layout() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /**
     * Fills both fields and presses the positive button; a refused entry leaves the dialog
     * showing, which the test asserts.
     */
    private void save(AlertDialog dialog, String host, String port) {
        ((EditText) dialog.findViewById(R.id.proxyAddress)).setText(host);
        ((EditText) dialog.findViewById(R.id.proxyPort)).setText(port);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row's context menu item, as the activity hands it to its fragments.
     */
    private void contextItem(int position, int itemId) {
        // The same info a long press would give: the row's view, position and id, which the
        // fragments' context-item handlers read.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // The anonymous subclass attaches that info, and the item goes through onMenuItemSelected
        // with the context-menu feature, as a real context menu would send it.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private int count() {
        // try-with-resources closes the cursor; a null cursor from the provider would throw on
        // getCount.
        try (Cursor c = activity.getContentResolver().query(ProviderUris.getInstance().getUdpProxiesUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * The list loads on a loader thread and posts back to the main looper.
     */
    private void waitFor(BooleanSupplier condition) {
        // Each pass idles the looper, sleeps 10 ms for the loader thread, idles again to run what
        // it posted, then measures the list with measure(0, 0) (UNSPECIFIED specs) and lays it out
        // at 480 by 800 so getCount and getChildAt reflect the new data.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
        }
        assertTrue(condition.getAsBoolean());
        // Also requires at least one row view, so waitFor only suits waits where the list ends
        // non-empty.
        assertNotNull(list.getChildAt(0));
    }
}
