/*
 * Checks that a ConfirmDialog shown through CommonUtils.showDialog still runs its action after its
 * host activity is recreated. The test recreates the activity, finds the restored dialog among the
 * fragment manager's fragments, clicks its positive button and expects exactly one call.
 */
package ru.bellevio.android.iptv.common.dialog;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.bellevio.android.iptv.common.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void confirmDialogKeepsItsActionWhenRecreated() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // A one-element array lets the lambda change the count, because a captured local must be
        // effectively final.
        int[] confirmed = {0};
        CommonUtils.showDialog(host.get().getSupportFragmentManager(), new ConfirmDialog(() -> confirmed[0]++));
        idle();
        host.recreate();
        idle();
        ConfirmDialog dialog = null;
        for (Object fragment : host.get().getSupportFragmentManager().getFragments())
            if (fragment instanceof ConfirmDialog)
                dialog = (ConfirmDialog) fragment;
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, confirmed[0]);
    }

    /**
     * Runs every task queued on the main looper, so queued fragment transactions and click
     * handlers have run before the next step.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
