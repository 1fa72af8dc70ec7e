// Stand-in for org.videolan.libvlc.interfaces.AbstractVLCEvent of LibVLC 3.x (libvlc-all), whose native
// engine can't run on the build and test hosts: the base of the events the stand-in sends.
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {

    public final int type;
    protected final long arg1;

    protected AbstractVLCEvent(int type) {
        this(type, 0);
    }

    protected AbstractVLCEvent(int type, long arg1) {
        this.type = type;
        this.arg1 = arg1;
    }
}
