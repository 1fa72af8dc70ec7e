/*
 * Click handler that sends the user to the app's settings screen through the wrapped
 * PermissionSnackbar, whichever view was clicked.
 */
package ru.bellevio.android.iptv.common.util;

import android.view.View;

public final class PermissionRequestClickListener implements View.OnClickListener {
    public final PermissionSnackbar permission;

    public PermissionRequestClickListener(PermissionSnackbar permission) {
        this.permission = permission;
    }

    @Override
    public final void onClick(View view) {
        permission.openAppSettings();
    }
}
