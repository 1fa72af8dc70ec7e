/*
 * Keeps an array of ProgramTimeline objects, one per channel, and hands it to a ProgramUpdaterBase
 * that is driven through a single background HandlerThread shared by every instance. Channel lists
 * come in through loadSources, which posts an UpdateRunnable as message 1 and replaces any pending
 * one. They also come in through setSources, which reuses the timeline of any channel already
 * known and creates new timelines for the rest. Each sync first stops the store on the current
 * array. It restarts the store only while start() has subscribed and at least one timeline has a
 * channel. stop() unsubscribes, drops pending loads and stops the store.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tvg.lib.data.store.TvgUpdates;
import tvg.lib.model.program.TvgChannel;

public class TvgSourceManager {

    /**
     * One looper thread, started in the static initializer, serves every manager created through
     * create().
     */
    static final HandlerThread thread = new HandlerThread("TvgThread");
    private final Handler handler;

    public interface Listener {
        long getCurrentTimeMillis();
    }

    public static final DefaultListener DEFAULT_LISTENER = new DefaultListener();

    private final ProgramUpdaterBase store;
    private ProgramTimeline[] sources = new ProgramTimeline[0];

    private final TvgUpdates.Listener observer = new UpdateListener(this);
    private final AtomicBoolean subscribed = new AtomicBoolean();

    static {
        thread.start();
    }

    private TvgSourceManager(Handler handler, ProgramUpdaterBase store) {
        this.handler = handler;
        this.store = store;
    }

    public static TvgSourceManager create(Context context, Runnable onUpdate) {

        final Handler handler = new Handler(thread.getLooper(), RunnableMessageCallback.INSTANCE);
        HandlerProgramUpdater store = new HandlerProgramUpdater(context, handler, DEFAULT_LISTENER, onUpdate);

        return new TvgSourceManager(handler, store);
    }

    private void sync(boolean checkExpired) {
        synchronized (this) {

            // The store is stopped on every call, so when no timeline has a channel the method
            // returns with the store left stopped.
            persist();

            // Check if any source has a channel
            boolean hasChannels = false;
            for (ProgramTimeline source : this.sources) {
                if (source.getChannel() != null) {
                    hasChannels = true;
                    break;
                }
            }
            if (!hasChannels) {
                return;
            }

            // refresh() and start() pass true and setSources passes false, so only the first two
            // mark every timeline outdated before the restart.
            if (checkExpired) {
                for (ProgramTimeline source : this.sources) {
                    source.markOutdated();
                }
            }

            if (subscribed.get()) {
                this.store.start(this.sources);
            }
        }
    }

    private void persist() {
        synchronized (this) {
            this.store.stop(sources);
        }
    }

    public ProgramTimeline getSource(int i) {
        return (i >= 0 && i < sources.length) ? sources[i] : null;
    }

    public void refresh() {
        sync(true);
    }

    public void setSources(TvgChannel[] channels) {

        // Looking timelines up by channel lets them survive a reload: with old channels [A, B] and
        // new [B, C], B keeps its timeline and C gets a new one. A null channel is never looked up
        // and always gets a fresh timeline.
        Map<TvgChannel, ProgramTimeline> sourceMap;
        if (sources.length == 0) {
            sourceMap = Collections.emptyMap();
        } else {
            sourceMap = new HashMap<>();
            for (ProgramTimeline timeline : sources) {
                TvgChannel channel = timeline.getChannel();
                if (channel != null) {
                    sourceMap.put(channel, timeline);
                }
            }
        }

        ProgramTimeline[] result = new ProgramTimeline[channels.length];

        for (int i = 0; i < channels.length; i++) {
            TvgChannel channel = channels[i];
            ProgramTimeline source = null;

            if (channel != null) {
                source = sourceMap.get(channel);
                if (source != null) {
                    result[i] = source;
                }
            }
            if (source == null) {
                result[i] = new ProgramTimeline(channel);
            }
        }

        sources = result;
        sync(false);
    }

    public void start() {
        subscribed.set(true);
        TvgUpdates.addObserver(observer);
        sync(true);
    }

    public void stop() {
        subscribed.set(false);
        // Removing message 1 discards any loadSources request that has not yet run on the handler
        // thread.
        handler.removeMessages(1);
        TvgUpdates.removeObserver(observer);
        persist();
    }

    public void loadSources(TvgChannel[] channels) {
        // Each call replaces any queued load. An empty array instead clears the timelines at once
        // and stops the store without going through the handler.
        if (channels.length > 0) {
            handler.removeMessages(1);
            handler.sendMessage(handler.obtainMessage(1, new UpdateRunnable(this, channels)));
        } else {
            handler.removeMessages(1);
            sources = new ProgramTimeline[0];
            persist();
        }
    }

    public static class DefaultListener implements Listener {
        private DefaultListener() {
        }

        @Override
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }
    }
}
