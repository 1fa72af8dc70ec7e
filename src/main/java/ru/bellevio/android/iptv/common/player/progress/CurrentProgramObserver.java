/*
 * Hands each new current-programme value to the controller, which stores it and schedules a bar
 * update; values must be ChannelCurrentProgram or null.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

public final class CurrentProgramObserver implements Observer {
    public final ProgressController controller;

    public CurrentProgramObserver(ProgressController controller) {
        this.controller = controller;
    }

    @Override
    public final void onChanged(Object o) {
        controller.setTvgProgram((ChannelCurrentProgram) o);
    }
}
