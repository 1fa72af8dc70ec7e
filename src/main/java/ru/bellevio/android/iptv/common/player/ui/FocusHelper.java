package ru.bellevio.android.iptv.common.player.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * D-pad focus fixes.
 */
public final class FocusHelper {

    private FocusHelper() {
    }

    /**
     * The action bar container takes focus on some devices and traps the D-pad there; only its
     * children (navigation button, menu items) should be focusable.
     */
    public static void fixActionBarFocus(Activity activity) {
        View container = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            container.setFocusable(false);
        }
    }
}
