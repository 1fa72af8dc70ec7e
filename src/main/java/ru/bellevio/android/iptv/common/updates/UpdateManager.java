package ru.bellevio.android.iptv.common.updates;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks once per process, after the first channel load, whether a newer version exists, downloads
 * its APK and hands it to the registered activities.
 */
public final class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final List<UpdateDownloadListener> listeners = new ArrayList<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean checked;
    private static File downloadedApk;

    private UpdateManager() {
    }

    public static void register(Activity activity) {
        if (activity instanceof UpdateDownloadListener) {
            listeners.add((UpdateDownloadListener) activity);
            // An APK downloaded while no activity was registered is offered now.
            if (downloadedApk != null) {
                ((UpdateDownloadListener) activity).onApkDownloaded(downloadedApk);
            }
        }
    }

    public static void unregister(Activity activity) {
        listeners.remove(activity);
    }

    public static void onChannelsLoaded(Activity activity) {
        if (checked) {
            return;
        }
        checked = true;
        Context context = activity.getApplicationContext();
        long versionCode = versionCode(context);
        executor.execute(() -> {
            String url = UpdateSource.findUpdate(context, versionCode);
            if (url == null) {
                return;
            }
            try {
                File apk = download(url, new File(context.getCacheDir(), "updates"));
                handler.post(() -> {
                    downloadedApk = apk;
                    for (UpdateDownloadListener listener : new ArrayList<>(listeners)) {
                        listener.onApkDownloaded(apk);
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "Update download failed", e);
            }
        });
    }

    private static long versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static File download(String url, File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File apk = new File(dir, "update.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        return apk;
    }
}
