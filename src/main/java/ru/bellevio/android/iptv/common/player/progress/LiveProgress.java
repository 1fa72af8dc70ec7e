/*
 * Builds bar data for live TV from the tvg clock. The timeline is moved to the current time, and
 * the programme airing then supplies range and labels. Without tvg data it shows a 1000-wide bar
 * at zero, labelled with the time since the pause moment.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import java.util.Date;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

/**
 * Прогресс воспроизведения видео в реальном времени.
 */
class LiveProgress extends BaseProgress {
    LiveProgress(ProgressContext progressContext) {
        super(progressContext);
    }

    @NonNull
    @Override
    public ProgressInfo getInfo() {
        long now = progressContext.getTvgSource().getCurrentTimeMillis();
        ProgramInfo catchupProgram = getCatchupProgram();
        if (catchupProgram != null) {
            int duration = (int) catchupProgram.getDuration();
            // How far the current time is into the programme, computed by the programme from now
            // and its duration.
            int progress = catchupProgram.getProgress(now, duration);
            return new ProgressInfo(true, false, progress, duration,
                    timeFormat.format(new Date(catchupProgram.getStartTime())),
                    timeFormat.format(new Date(catchupProgram.getEndTime())),
                    "live progress updater " + catchupProgram.getTitle() + " now:" + new Date(now) + " duration:" + duration);
        } else {
            // Same range as the empty info; formatRemaining gives "00:00" while pauseTime is zero
            // and, e.g., "01:15" when the pause was 75 seconds ago.
            int duration = 1000;
            return new ProgressInfo(true, false, 0, duration,
                    progressContext.getFormatter().formatRemaining(now, progressContext.getPauseTime()),
                    progressContext.getContext().getResources().getString(2131755497), "live no tvg");
        }
    }

    @Override
    public boolean isActive() {
        // Updates only while the live flag is set and no seek is in progress.
        return progressContext.isLive() && !progressContext.isSeeking();
    }

    @Override
    public void updateView(long oldPosition, long newPosition, MediaControllerCallbacks callbacks) {
        // do nothing.
    }

    @Override
    public ProgramInfo getCatchupProgram() {
        long now = progressContext.getTvgSource().getCurrentTimeMillis();
        ChannelCurrentProgram tvgProgram = progressContext.getTvgProgram();
        // Null without a tvg programme, in which case BaseProgress.toPosition returns bar values
        // unchanged.
        return tvgProgram != null ? tvgProgram.seekTo(now).getCurrent() : null;
    }
}
