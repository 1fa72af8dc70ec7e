package ru.bellevio.android.iptv.common.loader;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import ru.bellevio.android.iptv.common.provider.IptvProvider;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;
import ru.bellevio.android.iptv.common.util.AppPreferences;

/** What a fresh app process has: its provider started, no singleton of an earlier test. */
final class AppProcess {

    static void start() throws Exception {
        clear(AppPreferences.class, "instance");
        clear(RecentPlaylists.class, "mInstance");
        // Robolectric starts manifest providers on first use; a real process starts them first.
        Robolectric.setupContentProvider(IptvProvider.class);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
