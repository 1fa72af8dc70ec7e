package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

/** One reading of the progress bar: bar units are ms, texts are already formatted. */
public class ProgressInfo {

    public final boolean hasProgress;
    public final boolean seekable;
    public final int progress;
    public final int max;
    public final String currentTime;
    public final String totalTime;
    // Which source produced it, for logs.
    public final String debug;

    public ProgressInfo(boolean hasProgress, boolean seekable, int progress, int max,
                        String currentTime, String totalTime, String debug) {
        this.hasProgress = hasProgress;
        this.seekable = seekable;
        this.progress = progress;
        this.max = max;
        this.currentTime = currentTime;
        this.totalTime = totalTime;
        this.debug = debug;
    }

    @NonNull
    @Override
    public String toString() {
        return debug + ' ' + currentTime + '/' + totalTime + " (" + progress + '/' + max + ')';
    }
}
