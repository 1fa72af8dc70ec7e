// Stand-in for org.videolan.libvlc.LibVLC of LibVLC 3.x (libvlc-all): the process-wide instance, built from
// its option list without loading a native library. setHttpReferer is not in 3.6.0; the project calls it.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC extends VLCObject implements ILibVLC {

    final Context appContext;
    final List<String> options;
    String userAgent;
    String httpReferer;
    Dialog.Callbacks dialogCallbacks;

    public LibVLC(Context context, List<String> options) {
        this.appContext = context.getApplicationContext();
        this.options = new ArrayList<>(options);
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void setHttpReferer(String referer) {
        httpReferer = referer;
    }
}
