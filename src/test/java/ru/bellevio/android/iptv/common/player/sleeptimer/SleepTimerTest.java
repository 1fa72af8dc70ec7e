/*
 * Drives the shared SleepTimer singleton through a start, a cancel, a restart and a run to expiry,
 * counting listener notifications and expiry callbacks. The Robolectric main looper is advanced by
 * hand, so the minute tick and the expiry happen without real waiting.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    @Test
    public void setCancelAndRunOut() {
        SleepTimer timer = SleepTimer.INSTANCE;
        int[] exits = {0};
        int[] changes = {0};
        timer.onExpired = () -> {
            exits[0]++;
            timer.cancel();
        };
        Runnable listener = () -> changes[0]++;
        timer.addListener(listener);

        // The argument is in minutes: 5 reads back as 300 remaining seconds.
        timer.start(5);
        assertEquals(300, timer.getRemainingSeconds());
        timer.cancel();
        assertEquals(0, timer.getRemainingSeconds());
        // The start and the cancel each notified the listener once, giving 2.
        assertEquals(2, changes[0]);

        timer.start(2);
        // The player screen is built again while the timer runs: its listener gets the minute's tick.
        timer.release();
        timer.addListener(listener);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(timer.getRemainingSeconds() <= 60);
        // Two from the first round, one for the restart and one for the tick after 61 seconds.
        assertEquals(4, changes[0]);
        assertEquals(0, exits[0]);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The last 60 seconds run out, and onExpired counts the exit and cancels the timer, so
        // nothing is left.
        assertEquals(1, exits[0]);
        assertEquals(0, timer.getRemainingSeconds());
        timer.release();
    }
}
