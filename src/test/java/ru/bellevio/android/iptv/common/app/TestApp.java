package ru.bellevio.android.iptv.common.app;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;

/**
 * Robolectric runs this in place of App (a "Test" + name class beside it). Before the real start it
 * readies what a device has then: an external storage volume, the manifest's content providers
 * (Robolectric creates them only on first use) and a bindable PlaybackService. Robolectric keeps
 * static state between tests, so the process-wide holder, manager and WorkManager start afresh.
 */
public class TestApp extends App {

    /** Process-wide instances that hold the previous test's context, database or state. */
    private static final String[] SINGLETONS = {
            "ru.bellevio.android.iptv.common.PlaybackManager.instance",
            "ru.bellevio.android.iptv.common.util.AppPreferences.instance",
            "ru.bellevio.android.iptv.common.provider.RecentPlaylists.mInstance",
            "ru.bellevio.android.iptv.common.icons.ChannelSettings.instance",
            "ru.bellevio.android.iptv.common.chromecast.ChromecastService.instance",
            "ru.bellevio.android.iptv.common.player.libvlc.ChromecastConnector.instance",
            "ru.bellevio.android.iptv.common.loader.TvgImportManager.instance",
            "tvg.lib.data.store.TvgRepository.instance",
            "ru.bellevio.android.tvg.provider.TvgDatabase.instance",
            "lib.core.data.tvg.TvgStore.instance",
    };
    @Override
    public void onCreate() {
        try {
            Field holder = PlaybackServiceHolder.class.getDeclaredField("INSTANCE");
            holder.setAccessible(true);
            Method reset = PlaybackServiceHolder.class.getDeclaredMethod("reset", PlaybackServiceHolder.class);
            reset.setAccessible(true);
            reset.invoke(null, holder.get(null));
            for (String singleton : SINGLETONS) {
                int dot = singleton.lastIndexOf('.');
                Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
                field.setAccessible(true);
                field.set(null, null);
            }
            for (ProviderInfo provider : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ContentProviderClient client = getContentResolver().acquireContentProviderClient(provider.authority);
                if (client != null) {
                    client.close();
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        WorkManagerImpl.setDelegate(null);
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlaybackService.class), service.get().onBind(new Intent()));
        ShadowEnvironment.addExternalDir("external");
        super.onCreate();
        service.create();
    }
}
