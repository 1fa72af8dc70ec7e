// Stand-in for org.videolan.libvlc.RendererItem of LibVLC 3.x (libvlc-all): a renderer (e.g. a Chromecast)
// found by a RendererDiscoverer. The public constructor is the stand-in's way to put one on the network.
package org.videolan.libvlc;

public class RendererItem extends VLCObject {

    public final String name;
    public final String displayName;

    public RendererItem(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName + " (" + name + ")";
    }
}
