package ru.bellevio.android.iptv.common.updates;

import java.io.File;

/**
 * Told when the APK of a newer version has been downloaded.
 */
public interface UpdateDownloadListener {
    void onApkDownloaded(File file);
}
