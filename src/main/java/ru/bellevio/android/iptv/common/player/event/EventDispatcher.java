package ru.bellevio.android.iptv.common.player.event;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans player events out to its listeners and then to an optional downstream listener, keeping
 * the MachineState the events lead to. It is a listener itself, so dispatchers can be chained.
 */
public class EventDispatcher implements PlayerEventListener {

    private final List<PlayerEventListener> listeners = new CopyOnWriteArrayList<>();
    @Nullable
    private final PlayerEventListener downstream;
    // schedule() posts under this token so clearPending() can drop exactly those.
    private final Object pendingToken = new Object();
    private Handler handler;
    private volatile MachineState state = MachineState.Idle;

    public EventDispatcher() {
        this(null);
    }

    public EventDispatcher(@Nullable PlayerEventListener downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        dispatch(event);
    }

    /** Updates the state, notifies the listeners, then forwards downstream. */
    public void dispatch(PlayerEvent event) {
        setState(event);
        notifyListeners(event);
        if (downstream != null) {
            downstream.onPlayerEvent(event);
        }
    }

    /** Local listeners only: no state change, nothing forwarded. */
    public void notifyListeners(PlayerEvent event) {
        for (PlayerEventListener listener : listeners) {
            listener.onPlayerEvent(event);
        }
    }

    /** Dispatches later on the main thread, after the events scheduled before it. */
    public void schedule(PlayerEvent event) {
        getHandler().postAtTime(() -> dispatch(event), pendingToken, SystemClock.uptimeMillis());
    }

    /** Dispatches later on the main thread; clearPending() does not drop it. */
    public void post(PlayerEvent event) {
        getHandler().post(() -> dispatch(event));
    }

    public void clearPending() {
        getHandler().removeCallbacksAndMessages(pendingToken);
    }

    public void addListener(PlayerEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Adds the listener and tells it the current state, so a late listener starts in step. */
    public void addStateListener(PlayerEventListener listener) {
        addListener(listener);
        PlayerEvent current = state.toEvent();
        if (current != null) {
            listener.onPlayerEvent(current);
        }
    }

    public void removeListener(PlayerEventListener listener) {
        listeners.remove(listener);
    }

    public boolean containsListener(PlayerEventListener listener) {
        return listeners.contains(listener);
    }

    public MachineState getState() {
        return state;
    }

    public MachineState currentState() {
        return getState();
    }

    public void setState(PlayerEvent event) {
        state = MachineState.after(state, event);
    }

    /** Takes a cast receiver's MediaStatus.PLAYER_STATE_* value. */
    public void setRemoteState(int castPlayerState) {
        switch (castPlayerState) {
            case 2: // PLAYING
                state = MachineState.Playing;
                break;
            case 3: // PAUSED
                state = MachineState.Paused;
                break;
            case 4: // BUFFERING
            case 5: // LOADING
                state = MachineState.Loading;
                break;
            default: // UNKNOWN, IDLE
                state = MachineState.Idle;
                break;
        }
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
