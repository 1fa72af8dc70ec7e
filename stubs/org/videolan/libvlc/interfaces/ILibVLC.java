// Stand-in for org.videolan.libvlc.interfaces.ILibVLC of LibVLC 3.x (libvlc-all): the type of a LibVLC instance.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
