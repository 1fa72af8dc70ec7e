package lib.core.util.common;

/**
 * Asked by long imports between steps; true stops them.
 */
public interface CancelSignal {
    boolean isStopped();
}
