/*
 * Click handler that asks the wrapped PermissionSnackbar to request its permission again,
 * whichever view was clicked.
 */
package ru.bellevio.android.iptv.common.util;

import android.view.View;

public final class StorageSettingsClickListener implements View.OnClickListener {
    public final PermissionSnackbar permission;

    public StorageSettingsClickListener(PermissionSnackbar permission) {
        this.permission = permission;
    }

    @Override
    public final void onClick(View view) {
        permission.requestPermission();
    }
}
