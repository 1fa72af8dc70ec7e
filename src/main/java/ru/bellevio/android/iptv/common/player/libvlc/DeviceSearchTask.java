/*
 * Carries a consumer and a Cast device name onto the connector's single-thread executor, where run
 * calls findRenderer, whose waits can last many seconds.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

public final class DeviceSearchTask implements Runnable {

    public final ChromecastConnector connector;
    public final Consumer consumer;
    public final String deviceName;

    public DeviceSearchTask(ChromecastConnector connector, Consumer consumer, String deviceName) {
        this.connector = connector;
        this.consumer = consumer;
        this.deviceName = deviceName;
    }

    @Override
    public final void run() {
        this.connector.findRenderer(this.consumer, this.deviceName);
    }
}
