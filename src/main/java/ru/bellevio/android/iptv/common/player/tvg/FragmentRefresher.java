/*
 * Calls refreshTimeline on the fragment; ActivityRefresher posts it to the UI thread.
 */
package ru.bellevio.android.iptv.common.player.tvg;

public final class FragmentRefresher implements Runnable {
    public final PlayerScheduleFragment fragment;

    public FragmentRefresher(PlayerScheduleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.refreshTimeline();
    }
}
