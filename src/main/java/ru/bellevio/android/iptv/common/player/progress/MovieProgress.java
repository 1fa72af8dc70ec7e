/*
 * Reports on-demand playback: bar value and range are the player position and duration in
 * milliseconds, labels come from the thread's TimeFormatter, and bar values map back to positions
 * unchanged.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;

/**
 * Прогресс воспроизведения фильма.
 */
class MovieProgress implements ProgressSource {
    private final ProgressContext progressContext;

    MovieProgress(ProgressContext progressContext) {
        this.progressContext = progressContext;
    }

    @NonNull
    @Override
    public ProgressInfo getInfo() {
        PlaybackPosition position = progressContext.getPlaybackService().getProgress();

        long duration = position.getDuration();
        long now = position.getPosition();
        // Keeps the position within 0..duration; e.g. 125000 with a 120000 duration is shown as
        // 120000.
        if (now > duration)
            now = duration;
        else if (now < 0)
            now = 0;

        TimeFormatter formatter = progressContext.getFormatter();
        // Both values are cast to int, so the bar holds about 24.8 days at most.
        return new ProgressInfo(true, true, (int) now, (int) duration, formatter.format(now), formatter.format(duration), "movie");
    }

    @Override
    public boolean isActive() {
        // The playing flag is set and cleared by ProgressController's event handling.
        return progressContext.isPlaying() && !progressContext.isSeeking();
    }

    @Override
    public void updateView(long oldPosition, long newPosition, MediaControllerCallbacks callbacks) {
        String infoTime = progressContext.getFormatter().formatTime(newPosition - oldPosition, true);
        ((MediaControllerView) callbacks).showMessage(infoTime);
    }

    @Override
    public long toPosition(int progress) {
        return progress;
    }

    @Override
    public ProgramInfo getCatchupProgram() {
        return null;
    }
}
