package ru.bellevio.android.iptv.common.ui;

import android.graphics.Color;

import java.util.Locale;

/**
 * Gives each programme genre a colour of its own, the same every time, for the genre chips.
 */
public class GenreColors {

    public static final GenreColors instance = new GenreColors();

    private GenreColors() {
    }

    /** The hue comes from the genre name; saturation and value are fixed so chips read alike. */
    public int getColor(String genre) {
        int hash = genre == null ? 0 : genre.trim().toLowerCase(Locale.ROOT).hashCode();
        float hue = (hash & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[]{hue, 0.55f, 0.75f});
    }
}
