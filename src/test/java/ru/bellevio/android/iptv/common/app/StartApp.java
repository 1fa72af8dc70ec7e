/*
 * Under Robolectric, builds the launcher intent, starts the activity, lets queued work run and
 * writes the visible screen to standard output. start picks the intent, settle drains the main
 * looper for a fixed time, and print walks the decor view. A tab bar prints as one line of titles,
 * each list child prints as one line of its shown texts joined by slashes, and other shown text
 * views print alone. Hidden branches print nothing.
 */
package ru.bellevio.android.iptv.common.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.IptvApplication;

/**
 * The start command (scripts/start.sh): starts the application and its launcher activity under
 * Robolectric, with the playlist given as -Dplaylist (URL or file) as ACTION_VIEW data, lets the
 * loaders and background work finish, and prints what the screen shows. Its name keeps it out of
 * the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        IptvApplication app = (IptvApplication) RuntimeEnvironment.getApplication();
        // the user's part: storage access granted when asked
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher class is asked of the application, so whichever activity it names is the
        // one started.
        Class<? extends Activity> launcher = app.getMainActivityClass();
        // An unset property reads as empty, which keeps the MAIN/LAUNCHER intent that a tap on the
        // home screen would send.
        String playlist = System.getProperty("playlist", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!playlist.isEmpty()) {
            // Anything containing a scheme separator is parsed as a URL; otherwise it is a path,
            // made absolute so that a relative path such as lists/a.m3u becomes a file URI under
            // the current working directory.
            Uri uri = playlist.contains("://") ? Uri.parse(playlist) : Uri.fromFile(new File(playlist).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // setClass pins the component on either intent, so the VIEW intent reaches the launcher
        // rather than whatever would resolve its URI; setup takes the activity through create,
        // start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(launcher, intent.setClass(app, launcher)).setup().get();
        settle();
        System.out.println("title: " + activity.getTitle());
        // the pager keeps the pages beside the current one, so their lists are printed too
        print(activity.getWindow().getDecorView());
    }

    /** Lets the loaders and background work finish. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idling with a 100 ms pause give background threads about three seconds
        // to post back; the loop never stops early, so slower work is printed unfinished.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.add(String.valueOf(tabs.getTabAt(i).getText()));
            }
            System.out.println("tabs: " + String.join(" | ", titles));
        } else if (view instanceof RecyclerView || view instanceof AbsListView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                if (!texts.isEmpty()) {
                    System.out.println("  - " + String.join(" / ", texts));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }

    private static void texts(View view, List<String> texts) {
        // isShown also covers the row's parents, so texts inside a hidden container inside a row
        // are left out even though the recursion enters it.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
