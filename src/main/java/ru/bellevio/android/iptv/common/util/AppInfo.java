/*
 * Reads the app's icon, label and version name from the package manager, using the application
 * context kept at construction. Each getter queries the package manager again when called; only
 * the context and the manager are stored.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppInfo {

    private final Context context;
    private final PackageManager packageManager;

    public AppInfo(Context context) {
        // Keeping the application context rather than the passed one means this object does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        packageManager = this.context.getPackageManager();
    }

    public Drawable getIcon() {
        return packageManager.getApplicationIcon(context.getApplicationInfo());
    }

    public String getLabel() {
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public String getVersionName() {
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        // Returned when the package lookup throws NameNotFoundException, so callers get an empty
        // string rather than null.
        return "";
    }
}
