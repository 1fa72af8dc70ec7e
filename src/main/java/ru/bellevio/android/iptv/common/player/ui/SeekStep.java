package ru.bellevio.android.iptv.common.player.ui;

/** Read by the mouse-wheel volume code into a local that is never used. */
public final class SeekStep {
    public static final int STEP = 0;

    private SeekStep() {
    }
}
