package ru.bellevio.android.iptv.common.util;

/**
 * How many of the selected items have a flag: all, some or none.
 */
public enum SelectionState {
    FULL,
    PARTIALLY,
    EMPTY
}
