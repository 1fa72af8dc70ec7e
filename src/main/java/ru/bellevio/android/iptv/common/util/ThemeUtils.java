/*
 * Sets a dark or light style on a context according to the "active_theme" preference, in regular,
 * translucent and fullscreen variants. The stored value is compared with the theme_dark and
 * theme_light strings, and theme_dark is used when the preference is unset.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.bellevio.android.iptv.common.R;

public class ThemeUtils {

    public static final int defaultTheme = 0;

    private static String getActiveTheme(Context context) {
        // Falls back to the theme_dark string when nothing is stored, so a fresh install gets the
        // dark styles.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("active_theme", context.getString(R.string.theme_dark));
    }

    public static void applyTheme(Context context) {
        String activeTheme = getActiveTheme(context);

        // A stored value matching neither string leaves the context's current theme untouched. As
        // with any setTheme call, it only affects views inflated afterwards.
        if (activeTheme.equals(context.getString(R.string.theme_dark))) {
            context.setTheme(R.style.Theme_Dark);
        } else if (activeTheme.equals(context.getString(R.string.theme_light))) {
            context.setTheme(R.style.Theme_Light);
        }
    }

    public static void applyTranslucentTheme(Context context) {
        String activeTheme = getActiveTheme(context);

        if (activeTheme.equals(context.getString(R.string.theme_dark))) {
            context.setTheme(R.style.TranslucentTheme);
        } else if (activeTheme.equals(context.getString(R.string.theme_light))) {
            context.setTheme(R.style.TranslucentTheme_Light);
        }
    }

    public static void applyFullscreenTheme(Context context) {
        String activeTheme = getActiveTheme(context);

        if (activeTheme.equals(context.getString(R.string.theme_dark))) {
            context.setTheme(R.style.FullscreenTheme);
        } else if (activeTheme.equals(context.getString(R.string.theme_light))) {
            context.setTheme(R.style.FullscreenTheme_Light);
        }
    }
}
