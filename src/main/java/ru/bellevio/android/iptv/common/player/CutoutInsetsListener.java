/*
 * Keeps two side layouts sized to the display cutout's safe insets each time window insets are
 * applied. It returns the insets unchanged, so later handling still receives them in full.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class CutoutInsetsListener implements OnApplyWindowInsetsListener {
    public final FrameLayout leftLayout;
    public final FrameLayout rightLayout;

    public CutoutInsetsListener(FrameLayout leftLayout, FrameLayout rightLayout) {
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v,
                                                  @NonNull WindowInsetsCompat insets) {
        DisplayCutoutCompat displayCutout = insets.getDisplayCutout();
        // Without a cutout, both layouts keep whatever layout params they already had.
        if (displayCutout != null) {
            // Size the side layouts to the cutout's safe insets, full height, left and right gravity
            int safeInsetLeft = displayCutout.getSafeInsetLeft();
            int safeInsetRight = displayCutout.getSafeInsetRight();
            // -1 is MATCH_PARENT and 3 is Gravity.LEFT; for example, a left safe inset of 80 px
            // gives an 80 px wide, full-height strip at the left edge.
            leftLayout.setLayoutParams(new FrameLayout.LayoutParams(safeInsetLeft, -1, 3));
            // 5 is Gravity.RIGHT; a safe inset of 0 collapses this strip to zero width.
            rightLayout.setLayoutParams(new FrameLayout.LayoutParams(safeInsetRight, -1, 5));
        }
        return insets;
    }
}
