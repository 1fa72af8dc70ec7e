/*
 * Computes device capability flags once, in a static initializer, from Build.VERSION.SDK_INT and
 * Build.MODEL. It also offers two helpers: one turns off touchscreen focus blocking on the action
 * bar views, and one reports whether the default locale lays out right to left. The flags are
 * final and can be read with no further setup.
 */
package ru.bellevio.android.iptv.common.player.ui;

import static androidx.core.view.ViewCompat.LAYOUT_DIRECTION_RTL;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.TextUtilsCompat;

import com.google.android.material.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.bellevio.android.iptv.common.logging.AppLogger;

public class SdkCompat {

    public static final boolean isOreoOrLater;
    public static final boolean isNougatOrLater;
    public static final boolean isMarshmallowOrLater;
    public static final boolean isLollipopOrLater;
    public static final boolean isKitKatOrLater;
    public static final boolean isJellyBeanMr2OrLater;

    public static final boolean supportsRtl;
    public static final boolean supportsTouchFocus;

    public static final boolean isNotHtcOneModel;

    private static final String TAG = "a";

    static {
        final int sdkInt = Build.VERSION.SDK_INT;

        isOreoOrLater = sdkInt >= 26;
        // Each flag is ORed with the one above it, so a newer level always implies every older
        // one. For example, SDK 24 sets Nougat through JellyBeanMr2 but not Oreo.
        isNougatOrLater = isOreoOrLater || sdkInt >= 24;
        isMarshmallowOrLater = isNougatOrLater || sdkInt >= 23;
        isLollipopOrLater = isMarshmallowOrLater || sdkInt >= 21;
        isKitKatOrLater = isLollipopOrLater || sdkInt >= 19;
        isJellyBeanMr2OrLater = isKitKatOrLater || sdkInt >= 18;

        // Set to true unconditionally, so isRtlLayout depends only on the locale.
        supportsRtl = true;

        supportsTouchFocus = true;

        Set<String> htcOneNames = new HashSet<>();
        htcOneNames.add("HTC One V");
        htcOneNames.add("HTC One S");
        htcOneNames.add("HTC One X");
        htcOneNames.add("HTC One XL");

        // True unless the model string exactly matches one of the four names; the match is
        // case-sensitive.
        isNotHtcOneModel = !htcOneNames.contains(Build.MODEL);
    }

    public static void fixActionBarFocus(final Activity activity) {
        // setTouchscreenBlocksFocus is only called on API 21 and above; below that, this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // Both lookups may return null when the activity has no such view. The casts and
                // calls sit inside the try, so any failure is logged rather than thrown.
                ViewGroup actionBar = (Toolbar)activity.findViewById(R.id.action_bar);
                if (actionBar != null) {
                    actionBar.setTouchscreenBlocksFocus(false);
                }

                FrameLayout actionBarContainer  = (ActionBarContainer)activity.findViewById(R.id.action_bar_container);

                if (actionBarContainer != null) {
                    actionBarContainer.setTouchscreenBlocksFocus(false);
                }
            } catch (Exception e) {
                AppLogger.getInstance().logError(TAG, "Error fixActionBarFocus", e);
            }
        }
    }

    public static boolean isRtlLayout() {
        return supportsRtl && TextUtilsCompat
                .getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL;
    }
}
