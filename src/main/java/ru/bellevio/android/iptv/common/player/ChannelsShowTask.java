/*
 * Runnable that refreshes the schedule observer's fragment background and shows its side panel. On
 * devices that AppUtils does not report as TV, it then moves focus to the current channel in the
 * channels list.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.view.View;

import ru.bellevio.android.iptv.common.util.AppUtils;

public final class ChannelsShowTask implements Runnable {
    public final MediaControllerChannelsFragment.ScheduleObserver observer;
    public final Context context;

    public ChannelsShowTask(MediaControllerChannelsFragment.ScheduleObserver observer, Context context) {
        this.observer = observer;
        this.context = context;
    }

    @Override
    public final void run() {
        observer.fragment.updateBackground();
        observer.fragment.sidePanel.setVisibility(View.VISIBLE);

        if (!AppUtils.isTvDevice(context)) {
            observer.fragment.getChannelsFragment().focusCurrentChannel();
        }
    }
}
