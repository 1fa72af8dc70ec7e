/*
 * Colours drawables, button compound drawables, menu icons and progress bars with the theme's
 * colorControlNormal and colorControlActivated, resolved from a context's attributes. Resolved
 * colours go either to tintDrawable, which wraps a drawable and sets its tint, or to
 * applyColorFilter, which sets an SRC_IN colour filter. The static attrValues array and TypedValue
 * are reused by every call rather than allocated each time.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.R;

/**
 * Tinting helpers for drawables, menu icons and progress bars.
 */
public class TintUtils {
    /**
     * Single-slot attribute array handed to obtainStyledAttributes; each resolveAttrColor call
     * overwrites the slot.
     */
    private static final int[] attrValues = new int[1];
    /**
     * Reused by tintProgressBar to read the theme's disabledAlpha.
     */
    private static final TypedValue typedValue = new TypedValue();

    private static int getControlNormalColor(Context context) {
        return resolveAttrColor(context, R.attr.colorControlNormal);
    }

    private static int resolveAttrColor(Context context, int attrColor) {
        attrValues[0] = attrColor;
        // A null AttributeSet makes the lookup read only from the context's theme; an unresolved
        // attribute yields 0, which is fully transparent.
        TypedArray a = context.obtainStyledAttributes(null, attrValues);
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray to the pool even if getColor throws.
            a.recycle();
        }
    }

    private static void applyColorFilter(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha shape and replaces its colour. A null layer is
            // skipped, since a LayerDrawable may lack some ids.
            drawable.setColorFilter(AppCompatDrawableManager.getPorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public static void applyDefaultBackground(View v) {
        // The ripple background is applied only on Lollipop and later, and only outside TV mode;
        // in all other cases the view's background is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !AppPreferences.getInstance(v.getContext()).isTvMode())
            v.setBackgroundResource(ru.bellevio.android.iptv.common.R.drawable.ripple);
    }

    public static void tintButtonDrawables(Button button) {
        // The relative variant returns the start, top, end and bottom drawables in that order, so
        // the slots follow layout direction.
        Drawable[] compoundDrawables = button.getCompoundDrawablesRelative();
        int length = compoundDrawables.length;
        int colorControlNormal = getControlNormalColor(button.getContext());

        if (length > 0) {
            Drawable compoundDrawableRelativeLeft = compoundDrawables[0];
            Drawable compoundDrawableRelativeTop = compoundDrawables[1];
            Drawable compoundDrawableRelativeRight = compoundDrawables[2];
            Drawable compoundDrawableRelativeBottom = compoundDrawables[3];

            // Empty slots stay null, and each present drawable is replaced by a tinted wrapper.
            button.setCompoundDrawablesRelative(
                    compoundDrawableRelativeLeft != null ? tintDrawable(compoundDrawables[0], colorControlNormal) : null,
                    compoundDrawableRelativeTop != null ? tintDrawable(compoundDrawables[1], colorControlNormal) : null,
                    compoundDrawableRelativeRight != null ? tintDrawable(compoundDrawables[2], colorControlNormal) : null,
                    compoundDrawableRelativeBottom != null ? tintDrawable(compoundDrawables[3], colorControlNormal) : null);
        }

    }

    public static Drawable tintDrawable(Drawable d, int color) {
        // The wrapper supports tinting on older platform versions. mutate gives d its own state,
        // so the tint is not shared with other drawables loaded from the same resource.
        final Drawable result = DrawableCompat.wrap(d);
        d.mutate();
        DrawableCompat.setTint(result, color);
        return result;
    }

    public static Drawable tintDrawableForContext(Drawable d, Context context) {
        return tintDrawable(d, getControlNormalColor(context));
    }

    public static void tintMenuIcons(Menu menu, int color) {
        // Visits only the items of the given menu; submenu icons are tinted only when this is
        // called on the submenu, as tintMenuItem does.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                item.setIcon(tintDrawable(icon, color));
            }
        }
    }

    public static void tintMenuIconsForContext(Menu menu, Context context) {
        tintMenuIcons(menu, getControlNormalColor(context));
    }

    /**
     * The item's own icon takes colorControlNormal from context, while its submenu icons take it
     * from subContext, so the two can follow different themes.
     */
    public static void tintMenuItem(MenuItem item, Context context, Context subContext) {
        int color = TintUtils.getControlNormalColor(context);
        Drawable icon = item.getIcon();

        if (icon != null) {
            item.setIcon(tintDrawable(icon, color));
        }

        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
            TintUtils.tintMenuIcons(subMenu, getControlNormalColor(subContext));
        }
    }

    public static void tintProgressBar(ProgressBar progressBar) {
        Drawable progressBarDrawable = progressBar.getProgressDrawable();
        Context context = progressBar.getContext();

        // Only layered progress drawables are tinted; any other drawable is left unchanged.
        if (progressBarDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) progressBarDrawable;
            int colorControlNormal = resolveAttrColor(context, R.attr.colorControlNormal);
            int colorControlActivated = resolveAttrColor(context, R.attr.colorControlActivated);

            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
            // This value scales the alpha of the two colours below. For example, a disabledAlpha
            // of 0.5 with an opaque colour gives Math.round(255 * 0.5) = 128.
            float alpha = typedValue.getFloat();

            // The background and secondary progress layers are dimmed by disabledAlpha, while the
            // progress layer keeps the full activated colour.
            applyColorFilter(
                    layerDrawable.findDrawableByLayerId(android.R.id.background),
                    ColorUtils.setAlphaComponent(colorControlNormal,
                            Math.round(Color.alpha(colorControlNormal) * alpha))
            );
            applyColorFilter(
                    layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress),
                    ColorUtils.setAlphaComponent(colorControlActivated,
                            Math.round(Color.alpha(colorControlActivated) * alpha))
            );
            applyColorFilter(
                    layerDrawable.findDrawableByLayerId(android.R.id.progress),
                    colorControlActivated
            );
        }
    }
}
