// Stand-in for the Cast SDK's framework.media.uicontroller.UIController (D3): a view helper bound to a session's media client.
package com.google.android.gms.cast.framework.media.uicontroller;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class UIController {
    private RemoteMediaClient remoteMediaClient;

    protected RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void onMediaStatusUpdated() {
    }

    public void onSessionConnected(CastSession castSession) {
        remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
    }

    public void onSessionEnded() {
        remoteMediaClient = null;
    }
}
