package ru.bellevio.android.iptv.common.icons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

/**
 * Logo shown while a channel logo loads or when a channel has none: a faint block in the theme's
 * control colour.
 */
public class Placeholder extends ColorDrawable {

    public Placeholder(Context context) {
        super(themeColor(context));
    }

    private static int themeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
        int color = a.getColor(0, 0xff808080);
        a.recycle();
        // A quarter of the opacity keeps the block behind the text.
        return (color & 0x00ffffff) | 0x40000000;
    }
}
