/*
 * Refreshes the schedule fragment's timeline on the UI thread from any thread; if the fragment has
 * no activity, the refresh is dropped.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.app.Activity;

public final class ActivityRefresher implements Runnable {
    public final PlayerScheduleFragment fragment;

    public ActivityRefresher(PlayerScheduleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        PlayerScheduleFragment fragment = this.fragment;
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new FragmentRefresher(fragment));
        }
    }
}
