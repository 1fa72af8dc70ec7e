// Stand-in for the Cast SDK's framework.SessionManager (D3): sessions to stand-in devices, started by startSession.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private int nextSessionId = 1;
    private CastSession currentSession;

    SessionManager() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<Session>) listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Stand-in only: what the route button does in the real SDK. A session already open is
     * ended first.
     */
    public CastSession startSession(CastDevice device) {
        endCurrentSession(true);
        CastSession session = new CastSession("stand-in-" + nextSessionId++, device);
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarting(session);
        }
        session.connected = true;
        currentSession = session;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarted(session, session.getSessionId());
        }
        return session;
    }

    // the stand-in receiver keeps nothing after its session, so stopCasting makes no difference
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnding(session);
        }
        session.connected = false;
        currentSession = null;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
