package ru.bellevio.android.iptv.common.chromecast;

import android.content.ComponentName;
import android.content.Intent;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.app.App;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.provider.IptvProvider;

/**
 * The app with its own PlaybackService, cast service and playback manager per test: the
 * process-wide singletons would keep the previous test's ones.
 */
public class CastTestApp extends App {

    @Override
    public void onCreate() {
        try {
            Field cast = ChromecastService.class.getDeclaredField("instance");
            cast.setAccessible(true);
            cast.set(null, null);
            Field manager = PlaybackManager.class.getDeclaredField("instance");
            manager.setAccessible(true);
            manager.set(null, null);
            Field holder = PlaybackServiceHolder.class.getDeclaredField("INSTANCE");
            holder.setAccessible(true);
            Method reset = PlaybackServiceHolder.class.getDeclaredMethod("reset", PlaybackServiceHolder.class);
            reset.setAccessible(true);
            reset.invoke(null, holder.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        WorkManagerImpl.setDelegate(null);
        ShadowEnvironment.addExternalDir("external");
        Robolectric.setupContentProvider(IptvProvider.class, "ru.bellevio.android.iptv.common.provider");
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlaybackService.class), service.get().onBind(new Intent()));
        super.onCreate();
        service.create();
    }
}
