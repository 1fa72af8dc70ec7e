/*
 * Checks how EventDispatchers chain and how PlayerEventWaiter fires. A dispatcher built with
 * another as its argument hands each event to its own listeners and then to that downstream
 * dispatcher. dispatch delivers at once, while schedule queues delivery on the main looper, so the
 * test idles the looper before checking. Each dispatcher tracks a MachineState from the events it
 * sees, and the waiter calls onEvent for its event once.
 */
package ru.bellevio.android.iptv.common.player.event;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

    @Test
    public void deliversInOrderDownstreamAndTracksState() {
        List<String> seen = new ArrayList<>();
        EventDispatcher service = new EventDispatcher();
        service.addListener(e -> seen.add("service " + e));
        // service is downstream of engine: each event reaches engine's listeners first, then
        // service's.
        EventDispatcher engine = new EventDispatcher(service);
        engine.addListener(e -> seen.add("engine " + e));

        engine.dispatch(PlayerEvent.Opening);
        assertEquals(MachineState.Loading, service.getState());
        // Scheduled events wait for the main looper, so engine's state stays Loading until the
        // idle below.
        engine.schedule(PlayerEvent.Playing);
        engine.schedule(PlayerEvent.VisualPlaying);
        assertEquals(MachineState.Loading, engine.getState());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("engine Opening", "service Opening", "engine Playing",
                "service Playing", "engine VisualPlaying", "service VisualPlaying"), seen);
        assertEquals(MachineState.Showing, service.getState());

        // a late listener learns the current state; cleared scheduled events never arrive
        List<PlayerEvent> late = new ArrayList<>();
        service.addStateListener(late::add);
        engine.schedule(PlayerEvent.Stopped);
        // Drops the scheduled Stopped before the looper runs, so late holds only VisualPlaying,
        // the event behind the current Showing state.
        engine.clearPending();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(PlayerEvent.VisualPlaying), late);

        // Dispatched on engine, it still moves the downstream service to Idle.
        engine.dispatch(PlayerEvent.EndReached);
        assertEquals(MachineState.Idle, service.getState());
    }

    @Test
    public void waiterFiresOnceOnItsEvent() {
        EventDispatcher events = new EventDispatcher();
        int[] count = {0};
        // The waiter registers itself on events in its constructor; Opening is ignored, and the
        // second Playing does not fire it again.
        new PlayerEventWaiter(events, PlayerEvent.Playing) {
            @Override
            protected void onEvent() {
                count[0]++;
            }
        };
        events.dispatch(PlayerEvent.Opening);
        events.dispatch(PlayerEvent.Playing);
        events.dispatch(PlayerEvent.Playing);
        assertEquals(1, count[0]);
    }
}
