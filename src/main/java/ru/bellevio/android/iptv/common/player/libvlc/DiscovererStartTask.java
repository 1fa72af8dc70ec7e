/*
 * Runs startWithRetries for one RendererDiscoverer on the discovery pool; each discoverer gets its
 * own task, and the connector's pending count drops when it returns.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import org.videolan.libvlc.RendererDiscoverer;

public final class DiscovererStartTask implements Runnable {

    public final ChromecastConnector connector;
    public final RendererDiscoverer discoverer;

    public DiscovererStartTask(ChromecastConnector connector, RendererDiscoverer rendererDiscoverer) {
        this.connector = connector;
        this.discoverer = rendererDiscoverer;
    }

    @Override
    public final void run() {
        this.connector.startWithRetries(this.discoverer);
    }
}
