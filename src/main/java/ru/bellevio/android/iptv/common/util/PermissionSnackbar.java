/*
 * Turns a denied runtime permission into a Snackbar that explains it. The Snackbar is removed once
 * the permission is requested or granted, or the requester is reset. PermissionRequester drives
 * these callbacks, and subclasses only build and style the Snackbar through createSnackbar and
 * configureSnackbar.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

import ru.bellevio.android.iptv.common.PermissionGroup;

public abstract class PermissionSnackbar extends PermissionRequester {

    /**
     * The last Snackbar built. It is kept so that a repeated denial does not stack a second one,
     * and so that later callbacks can dismiss it.
     */
    private Snackbar snackbar = null;

    public PermissionSnackbar(Fragment fragment, String permission, PermissionGroup permissionGroup) {
        // A fragment host passes both its activity and itself; the activity constructor passes a
        // null fragment.
        super(permission, permissionGroup, fragment.getActivity(), fragment);
    }

    public PermissionSnackbar(FragmentActivity activity, String permission, PermissionGroup permissionGroup) {
        super(permission, permissionGroup, activity, null);
    }

    @Override
    protected void onDenied() {
        boolean requestedPermission = false;
        // Show the snackbar only if the permission is declared in the manifest.
        if (snackbar == null || !snackbar.isShownOrQueued()) {
            try {
                Activity activity = getActivity();
                PackageInfo pi = activity.getPackageManager().
                        getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

                String[] permissions = pi.requestedPermissions;
                if (permissions != null) {
                    for (String permission : permissions) {
                        if (getPermission().equals(permission)) {
                            requestedPermission = true;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The Snackbar won't be shown.
            }
        }

        if (requestedPermission) {
            snackbar = createSnackbar();
            ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
            configureSnackbar(snackbar);
            snackbar.show();
        }
    }

    private void dismissSnackbar() {
        // Does nothing before the first Snackbar has been built, so the callbacks below may run
        // before any denial.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    protected void onBeforeGranted() {
        dismissSnackbar();
    }

    @Override
    protected void onRequested() {
        dismissSnackbar();
    }

    @Override
    public void reset() {
        super.reset();
        dismissSnackbar();
    }

    protected abstract Snackbar createSnackbar();

    protected abstract void configureSnackbar(Snackbar snackbar);

}
