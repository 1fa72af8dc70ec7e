/*
 * Extends the snackbar permission flow for WRITE_EXTERNAL_STORAGE with the all-files access step
 * that AppUtils may require from Android R on. hasPermission combines the base runtime grant with
 * that step. requestPermission asks for the runtime grant first and opens the all-files settings
 * screen only once that grant is held. onBeforeGranted chains the second step after the first. The
 * snackbar's message and action depend on whether FilePicker reports manage-storage permission and
 * the base grant is held, and subclasses supply the Snackbar itself.
 */
package ru.bellevio.android.iptv.common.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.PermissionGroup;
import ru.bellevio.android.iptv.common.R;

public abstract class ExternalStoragePermission extends PermissionSnackbar {

    public ExternalStoragePermission(Fragment fragment, PermissionGroup permissionGroup) {
        super(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionGroup);
    }

    public ExternalStoragePermission(FragmentActivity activity, PermissionGroup permissionGroup) {
        super(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionGroup);
    }

    @Override
    public boolean hasPermission() {
        // On Android Q and later, the WriteFiles group counts as granted without any further
        // checks.
        if (getRequestCodes() == PermissionGroup.WriteFiles && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;

        if (super.hasPermission()) {

            FragmentActivity activity = getActivity();
            boolean requiresManageStorage;
            // Below Android R the all-files step is never required, so the base runtime grant
            // alone decides the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requiresManageStorage = AppUtils.requiresManageStorage(activity);
            } else {
                requiresManageStorage = false;
            }

            // When all-files access is required, the base grant is not enough and the app must
            // also be the external storage manager.
            return !requiresManageStorage || AppUtils.isExternalStorageManager(activity);
        }

        return false;
    }

    @Override
    protected int getMessageRes() {
        int messageRes;
        if (FilePicker.hasManageStoragePermission(IptvApplication.fromActivity(getActivity()))
                && super.hasPermission()) {
            messageRes = R.string.tv_screen_has_write_permission;
        } else {
            messageRes = R.string.request_write_permission;
        }
        return messageRes;
    }

    @Override
    protected void onBeforeGranted() {
        super.onBeforeGranted();

        // Covers the case where the runtime grant has just arrived but all-files access is still
        // outstanding, moving straight on to that second request.
        if (super.hasPermission() && !hasPermission()) {
            requestPermission();
        }
    }

    @Override
    public void requestPermission() {
        // Without the runtime grant, this defers to the base request and returns, so the settings
        // screen is never opened before that grant exists.
        if (!super.hasPermission()) {
            super.requestPermission();
            return;
        }

        Context applicationContext = getActivity().getApplicationContext();

        boolean requiresManageStorage;
        FragmentActivity activity = getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requiresManageStorage = AppUtils.requiresManageStorage(activity);
        } else {
            requiresManageStorage = false;
        }

        // First tries the per-app all-files settings screen addressed by a package URI. If
        // starting it throws, it falls back to the general all-files list. If that also throws, it
        // returns without marking the request.
        if (requiresManageStorage && !AppUtils.isExternalStorageManager(activity)) {
            try {
                Uri uri = Uri.parse("package:" + applicationContext.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", applicationContext.getPackageName())));
                startIntent(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startIntent(intent);
                } catch (Exception ignore) {
                    return;
                }
            }
            // Reached only after one of the two settings screens was started.
            markRequested();
        }
    }

    @Override
    protected final Snackbar createSnackbar() {
        // hasSAF is true only on Android R and later, and only when the base runtime grant is
        // already held.
        return createSnackbar(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && super.hasPermission());
    }

    @Override
    protected void configureSnackbar(Snackbar snackbar) {
        // With both grants in place, the action opens a details confirmation dialog instead of
        // asking for anything.
        if (FilePicker.hasManageStoragePermission(IptvApplication.fromActivity(getActivity()))
                && super.hasPermission()) {
            snackbar.setAction(R.string.details, new StorageDialogClickListener(this));
        } else {
            int stringId;
            View.OnClickListener onClickListener;
            // When the platform says a rationale should be shown, the button is labelled with the
            // settings string and requests the permission again. Otherwise it is labelled
            // do_not_ask_again and opens the app settings screen.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), getPermission())) {
                stringId = R.string.settings;
                onClickListener = new StorageSettingsClickListener(this);
            } else {
                stringId = R.string.do_not_ask_again;
                onClickListener = new PermissionRequestClickListener(this);
            }
            snackbar.setAction(stringId, onClickListener);
        }
    }

    protected abstract Snackbar createSnackbar(boolean hasSAF);
}
