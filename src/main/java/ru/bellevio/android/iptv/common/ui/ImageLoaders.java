package ru.bellevio.android.iptv.common.ui;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The image loader shared by the screens that show remote pictures.
 */
public final class ImageLoaders {

    private ImageLoaders() {
    }

    public static Picasso get(Context context) {
        return Picasso.with(context);
    }
}
