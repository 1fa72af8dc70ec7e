/*
 * Holds two fixed int arrays as public static fields; nothing here reads them, and any caller can
 * both read and change their entries because arrays are mutable.
 */
package ru.bellevio.android.iptv.common;

public final class AttrIds {
    public static final int[] themeAttrs = {
            2130968892,
            2130968893,
            2130968894,
            2130968895,
            2130968896,
            2130969021,
            2130969022,
            2130969023,
            2130969035,
            2130969152
    };

    public static final int[] listAttrs = new int[] {
            2130968795,
            2130968947,
            2130968950,
            2130968970,
            2130968971
    };
}
