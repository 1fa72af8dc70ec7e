package ru.bellevio.android.iptv.common.chromecast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.framework.Session;

/**
 * Folds the session events into two: a usable session (started or resumed) and no session (ended,
 * or failed to start or resume, or suspended).
 */
public abstract class ChromecastSessionCallback extends SessionManagerListenerAdapter {

    protected abstract void onSessionStarted(Session session);

    protected abstract void onSessionEnded();

    @Override
    public void onSessionStarted(@NonNull Session session, @NonNull String sessionId) {
        onSessionStarted(session);
    }

    @Override
    public void onSessionResumed(@NonNull Session session, boolean wasSuspended) {
        onSessionStarted(session);
    }

    @Override
    public void onSessionEnded(@NonNull Session session, int error) {
        onSessionEnded();
    }

    @Override
    public void onSessionStartFailed(@NonNull Session session, int error) {
        onSessionEnded();
    }

    @Override
    public void onSessionResumeFailed(@NonNull Session session, int error) {
        onSessionEnded();
    }

    @Override
    public void onSessionSuspended(@NonNull Session session, int reason) {
        onSessionEnded();
    }
}
