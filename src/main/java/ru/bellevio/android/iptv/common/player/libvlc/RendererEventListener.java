/*
 * Passes LibVLC renderer discoverer events to the connector: every event is cast to
 * RendererDiscoverer.Event and handed to onRendererEvent, which keeps the renderer list current.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public final class RendererEventListener implements RendererDiscoverer.EventListener {

    public final ChromecastConnector connector;

    public RendererEventListener(ChromecastConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void onEvent(AbstractVLCEvent event) {
        this.connector.onRendererEvent((RendererDiscoverer.Event) event);
    }
}
