/*
 * Deferred day click: DayAdapter posts it to the fragment's view while binding the day that
 * matches the saved load time, so onDayClicked runs after binding has returned.
 */
package ru.bellevio.android.iptv.common.player.tvg;

public final class DayClickRunnable implements Runnable {
    public final PlayerScheduleFragment.DayAdapter adapter;
    public final PlayerScheduleFragment.DayViewHolder holder;

    public DayClickRunnable(PlayerScheduleFragment.DayAdapter adapter, PlayerScheduleFragment.DayViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void run() {
        this.adapter.onDayClicked(holder);
    }
}
