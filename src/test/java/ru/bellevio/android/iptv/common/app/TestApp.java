package ru.bellevio.android.iptv.common.app;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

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

/**
 * The app as the tests and the start command run it (robolectric.properties), with the host's part
 * that Robolectric leaves out: Android creates the manifest's content providers before
 * Application.onCreate. Robolectric also creates a new application
 * for every test in the same class loader, while WorkManager keeps one instance per class loader
 * and refuses a second initialize; the instance is dropped after each test so that the next
 * test's IptvApplication.onCreate initializes it again, as on a fresh process.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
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
        try {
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
