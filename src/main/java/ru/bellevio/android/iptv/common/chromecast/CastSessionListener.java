/*
 * Fans out each Cast session event to every listener added here, in the order they were added,
 * with the same arguments. The list is a CopyOnWriteArrayList, so each dispatch loops over a
 * snapshot: a listener removed during an event still gets that event if it is in the snapshot, and
 * one added during an event first hears the next one. An exception thrown by one listener leaves
 * the rest uncalled for that event.
 */
package ru.bellevio.android.iptv.common.chromecast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one listener registered with the SessionManager; it hands every event on to the app's
 * listeners. A listener may remove itself while it is being called.
 */
public class CastSessionListener implements SessionManagerListener<Session> {

    /**
     * Each add or remove copies the backing array, so a loop running in another callback never
     * hits a ConcurrentModificationException.
     */
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();

    /**
     * The raw-typed parameter takes a listener of any session type and stores it as one for
     * Session, which the unchecked warning refers to.
     */
    @SuppressWarnings("unchecked")
    public void addListener(SessionManagerListener listener) {
        // The contains check keeps a listener from being added twice, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSessionStarting(@NonNull Session session) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarting(session);
        }
    }

    @Override
    public void onSessionStarted(@NonNull Session session, @NonNull String sessionId) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    @Override
    public void onSessionStartFailed(@NonNull Session session, int error) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStartFailed(session, error);
        }
    }

    @Override
    public void onSessionEnding(@NonNull Session session) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnding(session);
        }
    }

    @Override
    public void onSessionEnded(@NonNull Session session, int error) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnded(session, error);
        }
    }

    @Override
    public void onSessionResuming(@NonNull Session session, @NonNull String sessionId) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionResuming(session, sessionId);
        }
    }

    @Override
    public void onSessionResumed(@NonNull Session session, boolean wasSuspended) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionResumed(session, wasSuspended);
        }
    }

    @Override
    public void onSessionResumeFailed(@NonNull Session session, int error) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionResumeFailed(session, error);
        }
    }

    @Override
    public void onSessionSuspended(@NonNull Session session, int reason) {
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionSuspended(session, reason);
        }
    }
}
