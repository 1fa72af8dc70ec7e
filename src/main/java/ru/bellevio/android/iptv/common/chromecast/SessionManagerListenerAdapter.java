/*
 * Gives all nine SessionManagerListener<Session> callbacks empty bodies, so a subclass such as
 * ChromecastSessionCallback overrides only the events it uses and the others are dropped.
 */
package ru.bellevio.android.iptv.common.chromecast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Ignores every session event; subclasses override the ones they need.
 */
public class SessionManagerListenerAdapter implements SessionManagerListener<Session> {

    /**
     * ChromecastSessionCallback overrides neither this, onSessionEnding nor onSessionResuming, so
     * these three stay no-ops for its subclasses.
     */
    @Override
    public void onSessionStarting(@NonNull Session session) {
    }

    @Override
    public void onSessionStarted(@NonNull Session session, @NonNull String sessionId) {
    }

    @Override
    public void onSessionStartFailed(@NonNull Session session, int error) {
    }

    @Override
    public void onSessionEnding(@NonNull Session session) {
    }

    @Override
    public void onSessionEnded(@NonNull Session session, int error) {
    }

    @Override
    public void onSessionResuming(@NonNull Session session, @NonNull String sessionId) {
    }

    @Override
    public void onSessionResumed(@NonNull Session session, boolean wasSuspended) {
    }

    @Override
    public void onSessionResumeFailed(@NonNull Session session, int error) {
    }

    @Override
    public void onSessionSuspended(@NonNull Session session, int reason) {
    }
}
