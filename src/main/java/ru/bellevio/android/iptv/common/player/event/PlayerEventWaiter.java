/*
 * Registers itself with the dispatcher in its constructor, so it listens from creation on without
 * a separate call.
 */
package ru.bellevio.android.iptv.common.player.event;

import java.util.concurrent.atomic.AtomicBoolean;

/** One-shot listener: on the first target event it unregisters itself and runs onEvent(). */
public abstract class PlayerEventWaiter implements PlayerEventListener {

    private final EventDispatcher events;
    private final PlayerEvent target;
    /**
     * The compare-and-set lets only one caller through, even if the target event arrives twice or
     * on two threads at once.
     */
    private final AtomicBoolean fired = new AtomicBoolean();

    protected PlayerEventWaiter(EventDispatcher events, PlayerEvent target) {
        this.events = events;
        this.target = target;
        events.addListener(this);
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        if (event == target && fired.compareAndSet(false, true)) {
            // Removed before onEvent runs, so a target event sent from inside onEvent is not
            // handled again.
            events.removeListener(this);
            onEvent();
        }
    }

    protected abstract void onEvent();
}
