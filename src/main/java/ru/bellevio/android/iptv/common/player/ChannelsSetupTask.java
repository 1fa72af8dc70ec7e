/*
 * Runnable that, on a touchscreen device, first makes the holder's fragment schedule view visible,
 * then on every device asks that fragment to refresh its schedule.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.view.View;

import ru.bellevio.android.iptv.common.util.AppUtils;

public final class ChannelsSetupTask implements Runnable {
    public final MediaControllerChannelsFragment.ScheduleObserver holder;
    public final Context context;
    public ChannelsSetupTask(MediaControllerChannelsFragment.ScheduleObserver scheduleObserver, Context context) {
        holder = scheduleObserver;
        this.context = context;
    }

    @Override
    public final void run() {
        // On other devices the schedule view keeps whatever visibility it had, and only the
        // refresh runs.
        if (AppUtils.isTouchscreen(context)) {
            this.holder.fragment.scheduleView.setVisibility(View.VISIBLE);
        }
        this.holder.fragment.refreshSchedule();
    }
}
