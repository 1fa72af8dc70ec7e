package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one sleep timer. When it runs out the app exits. Listeners hear of start, cancel and
 * each minute that passes, so the "stop sleep timer (time left)" title stays current.
 */
public final class SleepTimer {

    public static final SleepTimer INSTANCE = new SleepTimer();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::onTick;
    // Run when the time is up; tests put something in place of the exit.
    Runnable onExpired = new ExitAppTask(this);
    private final Runnable expire = () -> onExpired.run();
    private long endTime;

    private SleepTimer() {
    }

    public void start(int minutes) {
        cancelCallbacks();
        endTime = SystemClock.elapsedRealtime() + minutes * 60_000L;
        handler.postAtTime(expire, SystemClock.uptimeMillis() + minutes * 60_000L);
        scheduleTick();
        notifyListeners();
    }

    public void cancel() {
        cancelCallbacks();
        boolean wasRunning = endTime != 0;
        endTime = 0;
        if (wasRunning) {
            notifyListeners();
        }
    }

    /** 0 when no timer runs. */
    public long getRemainingSeconds() {
        if (endTime == 0) {
            return 0;
        }
        return Math.max(1, (endTime - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
        scheduleTick();
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** Drops the listeners; a running timer still ends the app. */
    public void release() {
        listeners.clear();
        handler.removeCallbacks(tick);
    }

    private void onTick() {
        notifyListeners();
        scheduleTick();
    }

    // Next tick when the remaining time crosses a whole minute.
    private void scheduleTick() {
        handler.removeCallbacks(tick);
        long left = endTime - SystemClock.elapsedRealtime();
        if (endTime != 0 && left > 60_000L && !listeners.isEmpty()) {
            long delay = left % 60_000L;
            handler.postDelayed(tick, delay == 0 ? 60_000L : delay);
        }
    }

    private void cancelCallbacks() {
        handler.removeCallbacks(expire);
        handler.removeCallbacks(tick);
    }

    private void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
