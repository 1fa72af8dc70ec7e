package ru.bellevio.android.iptv.common.player.libvlc;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A value that can be reset to "unset"; get waits until it is set again. ChromecastConnector keeps
 * the renderer matched to the cast device in one.
 */
final class ResettableValue<T> {

    private T value;
    private boolean set;

    ResettableValue(T initial) {
        value = initial;
        set = true;
    }

    synchronized void set(T newValue) {
        value = newValue;
        set = true;
        notifyAll();
    }

    /** The value without waiting, or null while unset. */
    synchronized T peek() {
        return set ? value : null;
    }

    synchronized void reset() {
        value = null;
        set = false;
    }

    synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!set) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return value;
    }
}
