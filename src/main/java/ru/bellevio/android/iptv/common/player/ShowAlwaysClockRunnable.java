/*
 * A Runnable that calls the held fragment's showAlwaysClock each time it is run.
 */
package ru.bellevio.android.iptv.common.player;

public final class ShowAlwaysClockRunnable implements Runnable {

    public final MediaControllerFragment fragment;

    public ShowAlwaysClockRunnable(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showAlwaysClock();
    }
}
