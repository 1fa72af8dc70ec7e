/*
 * A Runnable that calls the held fragment's showUiClock each time it is run.
 */
package ru.bellevio.android.iptv.common.player;

public final class ShowUiClockRunnable implements Runnable {

    public final MediaControllerFragment fragment;

    public ShowUiClockRunnable(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showUiClock();
    }
}
