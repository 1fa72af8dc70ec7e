package ru.bellevio.android.iptv.common.player.event;

/** Coarse player state that EventDispatcher derives from the events it passes on. */
public enum MachineState {
    Idle,
    Loading,
    Playing,
    Showing,
    Paused,
    Error;

    /** The state after event, or current when the event does not change it. */
    static MachineState after(MachineState current, PlayerEvent event) {
        switch (event) {
            case Opening:
                return Loading;
            case Playing:
                return Playing;
            case VisualStarted:
            case VisualPlaying:
                return Showing;
            case Paused:
                return Paused;
            case Error:
                return Error;
            case Stopped:
            case EndReached:
                return Idle;
            default:
                return current;
        }
    }

    /** The event a late listener is given to learn this state; null for Idle. */
    PlayerEvent toEvent() {
        switch (this) {
            case Loading:
                return PlayerEvent.Opening;
            case Playing:
                return PlayerEvent.Playing;
            case Showing:
                return PlayerEvent.VisualPlaying;
            case Paused:
                return PlayerEvent.Paused;
            case Error:
                return PlayerEvent.Error;
            default:
                return null;
        }
    }
}
