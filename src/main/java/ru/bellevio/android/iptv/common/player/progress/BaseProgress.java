/*
 * Maps a seek-bar value to a player position for sources tied to a channel; subclasses supply
 * getCatchupProgram, and each instance builds its locale time format once.
 */
package ru.bellevio.android.iptv.common.player.progress;

import java.text.DateFormat;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

/**
 * Прогресс воспроизведения видео на конкретном канале.
 */
abstract class BaseProgress implements ProgressSource {
    protected final ProgressContext progressContext;
    protected final DateFormat timeFormat;

    BaseProgress(ProgressContext progressContext) {
        this.progressContext = progressContext;
        // The context must already be attached, since Android's time format is read from its
        // Context.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(progressContext.getContext());
    }

    /**
     * Позволяем определить позицию воспроизведения на линейке архива.
     */
    @Override
    public long toPosition(int progress) {
        ProgramInfo catchupProgram = getCatchupProgram();
        ChannelCurrentProgram tvgProgram = progressContext.getTvgProgram();
        // Bar progress counts milliseconds from programme start, so the position is progress +
        // programStart − positionTime; e.g. start 10:00, positionTime 10:30 and 31 minutes of
        // progress give 60000. Without a programme or catchup options the value passes through.
        if (catchupProgram != null && tvgProgram.getStartingCatchupOptions() != null)
            return progress + catchupProgram.getStartTime() - tvgProgram.getStartingCatchupOptions().getPositionTime();
        else
            return progress;
    }
}
