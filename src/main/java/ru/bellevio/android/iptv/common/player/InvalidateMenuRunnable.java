/*
 * Asks the fragment's host activity to rebuild its options menu. When run while the fragment has
 * no activity, such as after it is detached, it does nothing.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;

public final class InvalidateMenuRunnable implements Runnable {
    public final MediaControllerFragment fragment;

    public InvalidateMenuRunnable(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
