/*
 * Drives one runtime permission request for an activity or one of its fragments and reports the
 * outcome through subclass callbacks. permissionState starts null; requestIfNeeded acts only in
 * that state, either reporting an existing grant or requesting, and reset returns it to null.
 * Results arrive through onRequestPermissionsResult or onRequestCodeCheck, which rechecks the live
 * grant. On success both call onBeforeGranted and then onGranted, otherwise onDenied.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.bellevio.android.iptv.common.PermissionGroup;

public abstract class PermissionRequester {
    public enum PermissionState {
        Requested,
        Denied,
        Granted,
    }

    private final FragmentActivity activity;

    private final Fragment fragment;

    private final String permission;

    private final PermissionGroup requestCodes;

    /**
     * Null means nothing has been attempted since construction or the last reset.
     */
    private PermissionState permissionState = null;

    public PermissionRequester(FragmentActivity activity, String permission, PermissionGroup requestCodes) {
        this.permission = permission;
        this.requestCodes = requestCodes;
        this.activity = activity;
        this.fragment = null;
    }

    /**
     * With a fragment, requests, intents and getFragmentManager all go through that fragment.
     */
    PermissionRequester(String permission, PermissionGroup requestCodes, FragmentActivity activity, Fragment fragment) {
        this.permission = permission;
        this.requestCodes = requestCodes;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Always true below API 23, where permissions are granted at install time.
     */
    public boolean hasPermission() {
        return Build.VERSION.SDK_INT < 23 ||
            ContextCompat.checkSelfPermission(activity, permission)== PackageManager.PERMISSION_GRANTED;
    }

    @StringRes
    protected abstract int getMessageRes();

    protected final FragmentActivity getActivity() {
        return activity;
    }

    protected final FragmentManager getFragmentManager() {
        return fragment != null ? fragment.getChildFragmentManager() : activity.getSupportFragmentManager();
    }

    public final String getPermission() {
        return permission;
    }

    public PermissionGroup getRequestCodes() {
        return requestCodes;
    }

    /**
     * Ignores other request codes and judges by the current grant rather than a results array.
     */
    public void onRequestCodeCheck(int requestCode) {
        if (requestCode == requestCodes.getRequestCode()) {
            if (hasPermission()) {
                permissionState = PermissionState.Granted;
                onBeforeGranted();
                onGranted();
            } else {
                permissionState = PermissionState.Denied;
                onDenied();
            }
        }
    }

    protected abstract void onDenied();

    protected void onGranted() {
    }

    protected void onBeforeGranted() {
    }

    protected final void markRequested() {
        permissionState = PermissionState.Requested;
        onRequested();
    }

    protected void onRequested() {
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {

        // Handles only a single-result response with the matching code; anything else leaves the
        // state and callbacks untouched.
        if (requestCode == requestCodes.getRequestCode() && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionState = PermissionState.Granted;
                onBeforeGranted();
                onGranted();
            } else {
                permissionState = PermissionState.Denied;
                onDenied();
            }
        }
    }

    public void requestPermission() {
        if (fragment != null) {
            fragment.requestPermissions(new String[]{permission}, requestCodes.getRequestCode());
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCodes.getRequestCode());
        }
        // Sets Requested as soon as the request is issued, before any result arrives.
        markRequested();
    }

    /**
     * For an already granted permission, calls onGranted without onBeforeGranted.
     */
    public void requestIfNeeded() {
        if (permissionState == null) {
            if (hasPermission()) {
                permissionState = PermissionState.Granted;
                onGranted();
            } else {
                requestPermission();
            }
        }
    }

    /**
     * Opens this app's system settings page under the same request code, shows the subclass
     * message as a long toast and marks the state Requested.
     */
    public void openAppSettings() {
        startIntent(
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));

        Toast.makeText(activity.getApplicationContext(), getMessageRes(), Toast.LENGTH_LONG).show();
        markRequested();
    }

    public void reset() {
        permissionState = null;
    }

    protected final void startIntent(Intent intent) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCodes.getRequestCode());
        } else {
            activity.startActivityForResult(intent, requestCodes.getRequestCode());
        }
    }

    public PermissionState getState() {
        return permissionState;
    }
}
