/*
 * Runnable that opens the app's settings screen through the wrapped ExternalStoragePermission;
 * StorageDialogClickListener hands it to ConfirmDialog.
 */
package ru.bellevio.android.iptv.common.util;

public final class StoragePermissionRunnable implements Runnable {
    public final ExternalStoragePermission permission;

    public StoragePermissionRunnable(ExternalStoragePermission permission) {
        this.permission = permission;
    }

    @Override
    public final void run() {
        permission.openAppSettings();
    }
}
