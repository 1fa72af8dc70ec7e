// Stand-in for org.videolan.libvlc.RendererDiscoverer of LibVLC 3.x (libvlc-all): no mDNS runs, so it finds
// no renderer unless one is put on the network through addRenderer (a stand-in entry). A started discoverer
// reports every such renderer with ItemAdded on the main looper.
package org.videolan.libvlc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;

public class RendererDiscoverer extends VLCObject {

    private static final List<RendererItem> NETWORK = new CopyOnWriteArrayList<>();
    private static final List<RendererDiscoverer> RUNNING = new CopyOnWriteArrayList<>();

    public static class Event extends AbstractVLCEvent {
        public static final int ItemAdded = 0x502;
        public static final int ItemDeleted = 0x503;

        private final RendererItem item;

        protected Event(int type, RendererItem item) {
            super(type);
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    public static class Description {
        public final String name;
        public final String longName;

        private Description(String name, String longName) {
            this.name = name;
            this.longName = longName;
        }
    }

    private volatile EventListener listener;

    /**
     * Ignores both arguments, whereas LibVLC uses name to create the discoverer for that service.
     */
    public RendererDiscoverer(ILibVLC libVLC, String name) {
    }

    /**
     * Always returns this one fixed entry, whereas LibVLC lists the discoverers its loaded modules
     * provide.
     */
    public static Description[] list(ILibVLC libVLC) {
        return new Description[] { new Description("microdns_renderer", "mDNS renderer") };
    }

    public static void addRenderer(RendererItem item) {
        NETWORK.add(item);
        for (RendererDiscoverer discoverer : RUNNING) {
            discoverer.report(item);
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean start() {
        if (isReleased()) {
            return false;
        }
        if (!RUNNING.contains(this)) {
            RUNNING.add(this);
            for (RendererItem item : NETWORK) {
                report(item);
            }
        }
        return true;
    }

    public void stop() {
        RUNNING.remove(this);
    }

    private void report(RendererItem item) {
        item.retain();
        final Event event = new Event(Event.ItemAdded, item);
        postToMain(() -> {
            EventListener l = listener;
            if (l != null && RUNNING.contains(this)) {
                l.onEvent(event);
            } else {
                item.release();
            }
        });
    }
}
