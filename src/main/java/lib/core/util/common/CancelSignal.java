package lib.core.util.common;

/**
 * Polled by long-running loads (playlist and TV guide imports) to find out whether they should
 * stop.
 */
public interface CancelSignal {
    boolean isStopped();
}
