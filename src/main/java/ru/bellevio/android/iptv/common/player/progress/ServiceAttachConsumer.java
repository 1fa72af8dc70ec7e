/*
 * Callback for PlaybackServiceHolder.whenAvailable in bind: casts the delivered service and has
 * the binder subscribe and attach the controller.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackService;

public final class ServiceAttachConsumer implements Consumer {
    public final ProgressBinder manager;

    public ServiceAttachConsumer(ProgressBinder manager) {
        this.manager = manager;
    }

    @Override
    public final void accept(Object o) {
        manager.attachService((PlaybackService) o);
    }
}
