package ru.bellevio.android.iptv.common.dialog;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.LicensesActivity;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void aboutLinksToTheLicenses() {
        ChannelsActivity activity = ScreenTestSupport.launch(null).get();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        TextView text = linkText(shown(activity, AboutFragment.class).getWindow().getDecorView());
        Spanned link = (Spanned) text.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(text);

        Intent licenses = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), licenses.getComponent().getClassName());
        LicensesActivity screen = Robolectric.buildActivity(LicensesActivity.class, licenses).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        assertEquals("file:///android_asset/open_source_licenses.html", Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void confirmDialogKeepsItsActionWhenRecreated() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        int[] confirmed = {0};
        CommonUtils.showDialog(host.get().getSupportFragmentManager(), new ConfirmDialog(() -> confirmed[0]++));
        idle();
        host.recreate();
        idle();
        shown(host.get(), ConfirmDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, confirmed[0]);
    }

    private static TextView linkText(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned)
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = linkText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static AlertDialog shown(AppCompatActivity activity, Class<? extends DialogFragment> type) {
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
        throw new AssertionError("no dialog");
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
