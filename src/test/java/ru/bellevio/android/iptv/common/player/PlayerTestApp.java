package ru.bellevio.android.iptv.common.player;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.LicensesActivity;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.provider.IptvProvider;

/**
 * The application of the player tests. Every test gets its own PlaybackService bound to the
 * holder: the process-wide holder and manager would keep the previous test's ones.
 */
public class PlayerTestApp extends IptvApplication {

    @Override
    public void onCreate() {
        try {
            Field holder = PlaybackServiceHolder.class.getDeclaredField("INSTANCE");
            holder.setAccessible(true);
            Method reset = PlaybackServiceHolder.class.getDeclaredMethod("reset", PlaybackServiceHolder.class);
            reset.setAccessible(true);
            reset.invoke(null, holder.get(null));
            Field manager = PlaybackManager.class.getDeclaredField("instance");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The application binds to it in onCreate; it is created after the application is set up.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlaybackService.class), service.get().onBind(new Intent()));
        // The manifest does not declare the channels provider yet; the application reads it at start.
        Robolectric.setupContentProvider(IptvProvider.class, "ru.bellevio.android.iptv.common.provider");
        // The storage check at start looks at the first external storage.
        ShadowEnvironment.addExternalDir("external");
        super.onCreate();
        service.create();
    }

    @Override
    public int getChannelsLayoutId() {
        return R.layout.activity_channels;
    }

    @Override
    public Class getMainActivityClass() {
        return VideoActivity.class;
    }

    @Override
    public Class getPlayerActivityClass() {
        return VideoActivity.class;
    }

    @Override
    public int getThemeResId() {
        return R.style.Theme_Dark;
    }

    @Override
    public int getStyleResId() {
        return R.style.FullscreenTheme;
    }

    @Override
    public Class getChannelsActivityClass() {
        return VideoActivity.class;
    }

    @Override
    public Class getSettingsActivityClass() {
        return VideoPlayerPreferenceActivity.class;
    }

    @Override
    public Class getLicensesActivityClass() {
        return LicensesActivity.class;
    }
}
