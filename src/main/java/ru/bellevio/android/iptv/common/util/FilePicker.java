/*
 * Base of the app's file pickers: it chooses one subclass at startup, launches pickers with fixed
 * request codes, and routes their results back to subclass hooks. A caller starts a pick with
 * selectFile, selectDocument or requestFile. The hosting activity must then forward
 * onActivityResult here, which matches code 101, 102 or 104 and calls handleFileUri,
 * importPlaylist or saveSelectedUri. Only requestFile carries state across that round trip, in
 * requestId and requestData. Subclasses decide how each picker is launched and what importing a
 * playlist means.
 */
package ru.bellevio.android.iptv.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.backup.ExportConfigurationFragment;
import ru.bellevio.android.iptv.common.loader.ChannelsLoadTask;

public abstract class FilePicker {

    /**
     * The shared picker chosen by init; it stays null until init has run.
     */
    public static FilePicker instance;

    public static void init(IptvApplication app) {
        // With the manage-storage grant, the SystemFilePicker is kept even on Android 11 and
        // later. Without it, Android 11 and later get ScopedStoragePicker, and older versions get
        // SystemFilePicker.
        instance = hasManageStoragePermission(app) ? new SystemFilePicker() :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                        new ScopedStoragePicker() :
                        new SystemFilePicker();
    }

    /**
     * True only on Android 11 and later, when the app is the external storage manager and its
     * manifest also requests MANAGE_EXTERNAL_STORAGE. Every other case gives false, including a
     * failed package lookup.
     */
    public static boolean hasManageStoragePermission(IptvApplication app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (AppUtils.isExternalStorageManager(app)) {
                boolean hasPermission;
                PackageManager pm = app.getPackageManager();
                String packageName = app.getPackageName();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    hasPermission = packageInfo != null && com.google.android.gms.common.util.ArrayUtils.contains(packageInfo.requestedPermissions, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                } catch (Exception e) {
                    hasPermission = false;
                }
                return hasPermission;
            }
        }

        return false;
    }

    /** The export screen's fragment: it asks where to save the configuration. */
    public static Fragment newInstance() {
        return new ExportConfigurationFragment();
    }

    public abstract void launchPicker(Fragment fragment, int requestCode);

    protected abstract void launchImagePicker(Activity activity, int requestCode);

    protected abstract void startPickFragment(Fragment fragment, int requestCode);

    protected abstract void startDocumentPicker(Fragment fragment, int requestCode);

    public abstract Fragment getFragment();

    /**
     * Cancelled results and null data are ignored, and unknown request codes fall through the
     * switch with no effect.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 101: // file chosen via selectFile
                    Uri uri = data.getData();
                    if (uri != null) {
                        handleFileUri(activity, uri);
                    }
                    break;
                case 102: // document chosen via selectDocument
                    uri = data.getData();
                    if (uri != null) {
                        try {
                            takePersistablePermission(activity, uri);
                            // Documents picked this way are imported with the internal scrapper
                            // enabled. An IOException from the subclass shows a long toast instead
                            // of propagating.
                            importPlaylist(ChannelsLoadTask.fromUrl(uri.toString()), true, activity);
                        } catch (IOException e) {
                            CommonUtils.showToast(activity, 2131755080, Toast.LENGTH_LONG);
                        }
                    }
                    break;
                case 104: // image chosen via requestFile
                    if (requestId != null) {
                        saveSelectedUri(activity, data, requestId, requestData);
                        // Clearing the pending request makes a later 104 result a no-op unless
                        // requestFile is called again.
                        requestId = null;
                        requestData = null;
                    }
                    break;
            }
        }
    }

    protected abstract void saveSelectedUri(Activity activity, @NonNull Intent data, Long id, String channelName);

    protected abstract void handleFileUri(Activity activity, Uri uri);

    /**
     * Only content Uris on KitKat and later are persisted. Any exception is swallowed, so the
     * caller carries on either way.
     */
    protected final void takePersistablePermission(Activity activity, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && URLUtil.isContentUrl(uri.toString())) {
            try {
                ContentResolver cr = activity.getContentResolver();
                cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Pending image request: the channel list id and channel name from requestFile, held until the
     * 104 result arrives.
     */
    private Long requestId;
    private String requestData;

    /**
     * Calling this again before the result arrives replaces the pending id and name, so only the
     * latest request is saved.
     */
    public void requestFile(Activity activity, long channelListId, String channelName) {
        requestId = channelListId;
        requestData = channelName;
        launchImagePicker(activity, 104);
    }

    public void selectFile(Fragment fragment) {
        startPickFragment(fragment, 101);
    }

    public void selectDocument(Fragment fragment) {
        startDocumentPicker(fragment, 102);
    }

    /**
     * Works like importPlaylist, but any IOException is dropped, so the caller gets no sign of
     * failure.
     */
    public void importPlaylistQuietly(Context context, ChannelsLoadTask loadTask, boolean enableInternalScrapper) {
        try {
            importPlaylist(loadTask, enableInternalScrapper, context);
        } catch (IOException ignored) {
        }
    }

    protected abstract void importPlaylist(@NonNull ChannelsLoadTask loadTask, boolean enableInternalScrapper, Context context) throws IOException;

}
