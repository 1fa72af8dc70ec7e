/*
 * On click, shows a ConfirmDialog through the permission's fragment manager. The dialog is given a
 * StoragePermissionRunnable, which opens the app's settings through the same
 * ExternalStoragePermission.
 */
package ru.bellevio.android.iptv.common.util;

import android.view.View;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.dialog.ConfirmDialog;

public final class StorageDialogClickListener implements View.OnClickListener {
    public final ExternalStoragePermission permission;

    public StorageDialogClickListener(ExternalStoragePermission permission) {
        this.permission = permission;
    }

    @Override
    public final void onClick(View view) {
        CommonUtils.showDialog(permission.getFragmentManager(),
                new ConfirmDialog(new StoragePermissionRunnable(permission)));
    }
}
