/*
 * Keeps the current and next programs of an array of ProgramTimeline objects up to date on a
 * Handler's thread, rescheduling itself for the earliest upcoming program start. The running flag
 * guards start and stop, so repeated calls do nothing. Each run moves every timeline to the
 * listener's time and groups the outdated ones by channel into one TvgRepository.getCurrentAndNext
 * query. It fills in the results, clears timelines whose channel got none, and calls afterUpdate.
 * When no timeline has a future next start, the updater stops itself.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tvg.lib.data.store.TvgRepository;
import epg.core.model.program.ProgramInfo;
import tvg.lib.model.program.TvgChannel;

public class HandlerProgramUpdater extends ProgramUpdaterBase implements Runnable {

    private final AtomicBoolean running = new AtomicBoolean();
    private final Handler handler;
    private final TvgSourceManager.Listener listener;
    private final Runnable afterUpdate;

    /**
     * Written by start on the calling thread and read by run on the handler thread, hence
     * volatile.
     */
    private volatile ProgramTimeline[] programs;

    HandlerProgramUpdater(Context context, Handler handler, TvgSourceManager.Listener listener, Runnable afterUpdate) {
        super(context);
        this.handler = handler;
        this.listener = listener;
        this.afterUpdate = afterUpdate;
    }
    @Override
    public void start(ProgramTimeline[] programs) {
        // A start while already running is ignored, even with a different array; the new array
        // only takes effect after stop and a later start.
        if (running.compareAndSet(false, true)) {
            this.programs = programs;
            handler.post(this);
        }
    }

    @Override
    public void stop(ProgramTimeline[] programs) {
        if (running.compareAndSet(true, false)) {
            // Removes only pending posts; a run already executing checks running again before it
            // reposts.
            handler.removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        // Drops a run that was dequeued after stop.
        if (!running.get()) return;

        ProgramTimeline[] programs = this.programs;

        long now = listener.getCurrentTimeMillis();

        // A list per channel, because several timelines can share a channel yet need only one
        // lookup.
        Map<TvgChannel, List<ProgramTimeline>> requestMap = new HashMap<>(programs.length);
        long nextTime = Long.MAX_VALUE;
        for (ProgramTimeline program : programs) {
            program.updateTime(now);
            if (program.isOutdated()) {
                TvgChannel channel = program.getChannel();
                // A timeline without a channel can't be queried, so it is cleared to no program
                // and marked not outdated.
                if (channel != null) {
                    List<ProgramTimeline> values = requestMap.get(channel);
                    if (values == null) {
                        values = new ArrayList<>(1);
                        requestMap.put(channel, values);
                    }

                    values.add(program);
                } else {
                    // Explicitly set that there is no current program
                    program.update(null, null, now);
                }
            } else {
                // getNextStartTime returns Long.MAX_VALUE when there is no next program, and past
                // starts are skipped, so only real future starts set the wake-up time.
                long nextRefresh = program.getNextStartTime();
                if (nextRefresh > now) nextTime = Math.min(nextTime, nextRefresh);
            }
        }

        if (requestMap.size() > 0) {
            // The time is read again before the query and again after it, because the query can
            // take long enough for the earlier value to be stale.
            now = listener.getCurrentTimeMillis();

            long queriedNextTime = Long.MAX_VALUE;

            Map<TvgChannel, Pair<ProgramInfo, ProgramInfo>> map =
                    TvgRepository.getInstance(context).getCurrentAndNext(requestMap.keySet(), now);

            now = listener.getCurrentTimeMillis();

            for (Map.Entry<TvgChannel, Pair<ProgramInfo, ProgramInfo>> entry : map.entrySet()) {
                // Removing matched channels leaves requestMap holding only channels absent from
                // the query result.
                List<ProgramTimeline> values = requestMap.remove(entry.getKey());
                if (values != null) {
                    for (ProgramTimeline program : values) {
                        Pair<ProgramInfo, ProgramInfo> data = entry.getValue();
                        program.update(data.first, data.second, now);

                        // Recalculate progress for the programs just set
                        program.updateTime(now);
                        // The earliest next start among the freshly queried timelines joins the
                        // wake-up calculation.
                        queriedNextTime = Math.min(queriedNextTime, program.getNextStartTime());
                    }
                }
            }

            // Channels missing from the query result get no programs.
            for (List<ProgramTimeline> values : requestMap.values()) {
                for (ProgramTimeline program : values) {
                    program.update(null, null, now);
                }
            }

            nextTime = Math.min(nextTime, queriedNextTime);
        }

        // afterUpdate runs on every pass, including passes that made no query.
        afterUpdate.run();

        if (nextTime != Long.MAX_VALUE) {
            // Converts the listener clock to the uptime base. For example, a next start at
            // 10:05:00 with the listener at 10:04:30 gives a 30000 ms delay, posted at uptime plus
            // 30000; a negative delay posts a time already past, which runs as soon as possible.
            long delay = nextTime - listener.getCurrentTimeMillis();
            long uptime = SystemClock.uptimeMillis() + delay;

            // A stop during this run prevents the repost.
            if (running.get()) {
                handler.postAtTime(this, uptime);
            }
        } else {
            // With nothing left to wait for, running is cleared, so a later start posts again.
            running.set(false);
        }
    }
}
