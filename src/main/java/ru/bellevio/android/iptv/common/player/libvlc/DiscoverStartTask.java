/*
 * Posted to the playback looper by startDiscovery; run calls discoverRenderers on that thread.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

public final class DiscoverStartTask implements Runnable {

    public final ChromecastConnector connector;

    public DiscoverStartTask(ChromecastConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void run() {
        this.connector.discoverRenderers();
    }
}
