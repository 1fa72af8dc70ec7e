/*
 * Holds the mutable state that ProgressController writes and every progress source reads: the
 * attached Context and service, the current tvg programme, the pause time and three flags. The
 * flags are atomic, while the other fields are plain and set through attach and setters. Context
 * and service stay null until attach runs.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.TvgSourceManager;

/**
 * Контекст для {@link ProgressSource}.
 */
public class ProgressContext {

    /**
     * Set when a seek starts and cleared when it ends; sources stop updating while it holds.
     */
    private final AtomicBoolean seeking = new AtomicBoolean();
    /**
     * Gates updates from MovieProgress.
     */
    private final AtomicBoolean playing = new AtomicBoolean();
    /**
     * Decides between LiveProgress and the empty source for live streams.
     */
    private final AtomicBoolean live = new AtomicBoolean();
    /**
     * Supplies one TimeFormatter per thread; getFormatter casts its value.
     */
    private final ThreadLocal threadLocal;
    private final TvgSourceManager.Listener tvgSource;
    private Context context;
    private ChannelCurrentProgram tvgProgram;
    private PlaybackService service;
    /**
     * tvg clock time at which live mode was last entered, zero after it is cleared; LiveProgress
     * formats the time since it.
     */
    private long pauseTime;

    public ProgressContext(ThreadLocal threadLocal, TvgSourceManager.Listener tvgSource) {
        this.threadLocal = threadLocal;
        this.tvgSource = tvgSource;
    }

    @NonNull
    public Context getContext() { return context; }

    @Nullable
    public ChannelCurrentProgram getTvgProgram() { return tvgProgram; }

    @Nullable
    public PlaybackService getPlaybackService() { return service; }

    public long getPauseTime() { return pauseTime; }

    @NonNull
    public TimeFormatter getFormatter() { return (TimeFormatter) threadLocal.get(); }

    @NonNull
    public TvgSourceManager.Listener getTvgSource() { return tvgSource; }

    public boolean isPlaying() { return playing.get(); }

    public boolean isSeeking() { return seeking.get(); }

    public boolean isLive() { return live.get(); }

    public void setTvgProgram(ChannelCurrentProgram channelCurrentProgram) {
        this.tvgProgram = channelCurrentProgram;
    }

    public void setPlaying(boolean playing) { this.playing.set(playing); }

    public void attach(Context context, PlaybackService service) {
        this.context = context;
        this.service = service;
    }

    public void setPauseTime(long pauseTime) { this.pauseTime = pauseTime; }

    public void setSeeking(boolean seeking) { this.seeking.set(seeking); }

    public void setLive(boolean live) { this.live.set(live); }
}
