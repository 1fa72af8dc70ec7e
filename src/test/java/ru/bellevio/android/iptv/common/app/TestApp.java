package ru.bellevio.android.iptv.common.app;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.MutableLiveData;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;

/**
 * The app as the tests and the start command run it (robolectric.properties), with the host's part
 * that Robolectric leaves out: Android names the app's process, creates the manifest's content
 * providers before Application.onCreate, and creates a bound service for its binding. Robolectric also starts every
 * test's application in the same class loader, so what a new process would start afresh is
 * dropped after each test: WorkManager's instance (it refuses a second initialize), the app's
 * singletons, which hold the previous application, and the binding to PlaybackService.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        // Android names the app's process after the package unless the manifest says otherwise;
        // WorkManager runs work only in that process.
        if (getApplicationInfo().processName == null) {
            getApplicationInfo().processName = getPackageName();
        }
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Work the test queued on the shared playback looper runs while its app still stands: run
        // after the reset it would find the app's singletons gone (and create them on that thread).
        org.robolectric.Shadows.shadowOf(ru.bellevio.android.iptv.common.player.PlaybackService.getPlaybackLooper()).idle();
        try {
            // The process ends: its binding to PlaybackService goes.
            Method reset = PlaybackServiceHolder.class.getDeclaredMethod("reset", PlaybackServiceHolder.class);
            Field holder = PlaybackServiceHolder.class.getDeclaredField("INSTANCE");
            reset.setAccessible(true);
            holder.setAccessible(true);
            reset.invoke(null, holder.get(null));
            // With the process its observers waiting for the service go too.
            Field liveData = PlaybackServiceHolder.class.getDeclaredField("serviceLiveData");
            liveData.setAccessible(true);
            liveData.set(holder.get(null), new MutableLiveData<>());
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            for (Class<?> type : appClasses()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && (field.getType() == type || android.content.Context.class.isAssignableFrom(field.getType()))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final java.util.Map<ComponentName, android.os.IBinder> boundServices = new java.util.HashMap<>();

    /**
     * Android creates a bound service once and hands its binder to each connection on the main
     * thread, after the caller has returned; Robolectric only hands over a binder set beforehand.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean bindService(Intent service, android.content.ServiceConnection conn, int flags) {
        ComponentName component = service.getComponent();
        new android.os.Handler(getMainLooper()).post(() -> {
            try {
                if (!boundServices.containsKey(component)) {
                    Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(component.getClassName());
                    boundServices.put(component, Robolectric.buildService(type, service).create().get().onBind(service));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            conn.onServiceConnected(component, boundServices.get(component));
        });
        return true;
    }

    private static List<Class<?>> appClasses;

    /** The app's own classes: every class file of the main output outside the libraries' packages. */
    private List<Class<?>> appClasses() throws java.io.IOException {
        if (appClasses == null) {
            String self = App.class.getName().replace('.', '/') + ".class";
            String path = getClassLoader().getResource(self).getPath();
            Path root = new File(path.substring(0, path.length() - self.length())).toPath();
            try (Stream<Path> files = Files.walk(root)) {
                appClasses = files.map(f -> root.relativize(f).toString())
                        .filter(f -> f.endsWith(".class") && !f.contains("$")
                                && Stream.of("ru/", "lib/", "tvg/", "epg/", "tv/").anyMatch(f::startsWith))
                        .map(f -> {
                            try {
                                return Class.forName(f.substring(0, f.length() - 6).replace('/', '.'), false,
                                        getClassLoader());
                            } catch (ClassNotFoundException e) {
                                throw new IllegalStateException(e);
                            }
                        })
                        .collect(Collectors.toList());
            }
        }
        return appClasses;
    }
}
