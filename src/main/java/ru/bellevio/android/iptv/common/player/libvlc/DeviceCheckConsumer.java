/*
 * Handles the Boolean from withRenderer after a Cast session starts, logging error_vlc_cc_device
 * when no renderer was found; true is ignored.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.logging.AppLogger;

public final class DeviceCheckConsumer implements Consumer {

    public static final DeviceCheckConsumer INSTANCE = new DeviceCheckConsumer();

    private DeviceCheckConsumer() {
    }

    @Override
    public final void accept(Object result) {
        if (!(Boolean) result) {
            AppLogger.getInstance().logEvent("error_vlc_cc_device");
        }
    }
}
