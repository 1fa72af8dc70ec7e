package ru.bellevio.android.iptv.common.preference;

import android.content.ComponentName;
import android.content.Intent;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import ru.bellevio.android.iptv.common.app.App;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.provider.IptvProvider;

/**
 * The app, started as the settings tests need it on the test machine.
 */
public class SettingsTestApp extends App {

    @Override
    public void onCreate() {
        // WorkManager is process-wide; the application of an earlier test initialized it.
        WorkManagerImpl.setDelegate(null);
        // The storage check at start looks at the first external storage.
        ShadowEnvironment.addExternalDir("external");
        // The manifest does not declare the channels provider yet.
        Robolectric.setupContentProvider(IptvProvider.class, "ru.bellevio.android.iptv.common.provider");
        // The application binds the playback service at start.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlaybackService.class), service.get().onBind(new Intent()));
        super.onCreate();
        service.create();
    }
}
