package ru.bellevio.android.iptv.common.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ru.bellevio.android.iptv.common.R;

/**
 * Starts the launcher the way the system does and reads what its screen shows.
 */
public final class ScreenTestSupport {

    private static HttpServer streams;

    /** The paths the stream server was asked for, in order. */
    public static final List<String> STREAM_REQUESTS = new CopyOnWriteArrayList<>();

    /** Number, name and URL orders all differ. */
    public static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\",Gamma News\n" + stream("/a") + "\n"
            + "#EXTINF:-1 group-title=\"News\",Alpha News\n" + stream("/c") + "\n"
            + "#EXTINF:-1 group-title=\"Sport\",Beta Sport\n" + stream("/b") + "\n";

    private ScreenTestSupport() {
    }

    /**
     * The address of path on a stream server on 127.0.0.1, started once for the test process: it
     * answers 200 (no body), or 404 for paths under /missing/. A player opens only addresses that
     * answer.
     */
    public static synchronized String stream(String path) {
        if (streams == null) {
            try {
                streams = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            streams.createContext("/", exchange -> {
                STREAM_REQUESTS.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing/") ? 404 : 200, -1);
                exchange.close();
            });
            streams.start();
        }
        return "http://127.0.0.1:" + streams.getAddress().getPort() + path;
    }

    /**
     * Opens a playlist file in the launcher and waits until the All page lists its channels.
     */
    public static ChannelsActivity open(String name, String content, int channels) throws IOException {
        ChannelsActivity activity = launch(Uri.fromFile(writePlaylist(name, content))).get();
        waitUntil(() -> activity.getViewPager().getAdapter().getCount() > 1
                && rows(page(activity, 1)).size() == channels);
        return activity;
    }

    public static File writePlaylist(String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * The launcher, opened with the playlist as VIEW data (none: as from the home screen).
     */
    public static ActivityController<ChannelsActivity> launch(Uri playlist) {
        Application app = RuntimeEnvironment.getApplication();
        return launch(playlist == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, playlist).setClass(app, ChannelsActivity.class));
    }

    /**
     * The launcher started by the intent, with the storage permission it asks for granted.
     */
    public static ActivityController<ChannelsActivity> launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class, intent);
        controller.setup();
        return controller;
    }

    /**
     * Runs the main looper while loaders and background threads work, until the condition holds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out");
    }

    /** The menu (of the toolbar or the selection bar) that holds the item. */
    public static android.view.Menu menuWith(android.view.View view, int id) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.Menu found = menuWith(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Fragment page(ChannelsActivity activity, int position) {
        ViewPager pager = activity.getViewPager();
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        pager.getAdapter().finishUpdate(pager);
        return page;
    }

    public static List<String> tabs(ChannelsActivity activity) {
        TabLayout tabLayout = activity.getTabLayout();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * Texts of the rows a page's list shows (title views of channels or categories).
     */
    public static List<String> rows(Fragment page) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = page.getView() != null ? page.getView().findViewById(R.id.list) : null;
        if (list == null) {
            return rows;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectTexts(list.getChildAt(i), row);
            if (row.length() > 0) {
                rows.add(row.toString().trim());
            }
        }
        return rows;
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
