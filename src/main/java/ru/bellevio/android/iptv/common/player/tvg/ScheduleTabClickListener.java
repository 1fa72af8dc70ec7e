/*
 * Switches the schedule fragment's programme list to the day tab that was clicked and records that
 * day's start time as the view model's last load time.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.view.View;

class ScheduleTabClickListener implements View.OnClickListener {
    final PlayerScheduleFragment.DayAdapter holder;
    final PlayerScheduleFragment.ProgramAdapter adapter;

    ScheduleTabClickListener(PlayerScheduleFragment.DayAdapter holder, PlayerScheduleFragment.ProgramAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Work is done only for a different tab; clicking the selected tab just keeps it selected.
        if (holder.currentView != v) {
            // Reset before the new adapter is shown and scrolled to the current programme.
            holder.scrolledList = null;
            holder.fragment.programList.setAdapter(adapter);
            holder.fragment.programList.setVisibility(View.VISIBLE);
            holder.scrollToCurrentProgram(holder.fragment.programList);
            // Null on the first click, when no tab is selected yet.
            if (holder.currentView != null)
                holder.currentView.setSelected(false);
            holder.currentView = v;
            holder.fragment.viewModel.lastLoadTime = adapter.startTime;
        }
        v.setSelected(true);
    }
}
