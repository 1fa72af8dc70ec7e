// Stand-in for the Cast SDK's framework.Session (D3).
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String sessionId;
    boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Lacks the SDK's isConnecting and isSuspended.
     */
    public boolean isConnected() {
        return connected;
    }
}
