/*
 * Builds bar data for archive playback. The player position is offset by the catchup position time
 * to get a wall-clock moment, and the channel timeline is moved to that moment. The programme
 * found there sets the bar range and labels. Bar values go back through the inherited toPosition,
 * and seeks show the signed offset from the seek start.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Date;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.ProgramTimeline;

/**
 * Прогресс воспроизведения видео по архиву.
 */
public class CatchupProgress extends BaseProgress {

    public CatchupProgress(ProgressContext progressContext) {
        super(progressContext);
    }

    /**
     * True when the programme title equals the string resource with this id; here it only prefixes
     * the diagnostic message with "fake".
     */
    public static boolean isPlaceholderProgram(Context context, ProgramInfo program) {
        return context.getString(2131755460).equals(program.getTitle());
    }

    @NonNull
    @Override
    public ProgressInfo getInfo() {
        ProgramInfo catchupProgram = getCatchupProgram();
        // No programme at the played moment: show live data if the live flag is set, otherwise the
        // shared empty info.
        if (catchupProgram == null) {
            return progressContext.isLive() ?
                    new LiveProgress(progressContext).getInfo() :
                    ProgressSource.EMPTY;
        }
        long position = progressContext.getPlaybackService().getProgress().getPosition();
        // Negative player positions count as zero.
        if (position < 0)
            position = 0;

        ChannelCurrentProgram tvgProgram = progressContext.getTvgProgram();
        CatchupOptions catchupOptions = tvgProgram.getStartingCatchupOptions();

        // Wall-clock moment being played; e.g. for a 10:00–11:00 programme, position 60000 past a
        // 10:30:00 position time gives 10:31:00, duration 3599000 and progress 1860000.
        long now = position + catchupOptions.getPositionTime();
        // Вычисляем длину архивной записи
        int duration = (int) (catchupProgram.getEndTime() - 1000 - catchupProgram.getStartTime());
        // позиция элемента воспроизведения относительно начала архивной записи
        int progress = Math.min((int) (now - catchupProgram.getStartTime()), duration);

        // Moves the shared timeline to that moment; its progress feeds only the diagnostic text.
        ProgramTimeline shiftedEvents = tvgProgram.seekTo(now);

        String message;
        if (progressContext.isSeeking())
            message = "tvg seek program=" + catchupProgram.getTitle() + " now=" + new Date(now);
        else
            message = "tvg !seek, tvg.start=" + new Date(catchupOptions.getProgram().getStartTime())
                + " tvg.pos=" + new Date(catchupOptions.getPositionTime())
                + " tvg.progress=" + shiftedEvents.getProgress();

        if (isPlaceholderProgram(progressContext.getContext(), catchupProgram))
            message = "fake " + message;

        // The last argument is diagnostic text built from the clamped position, the resulting
        // progress and the seek or timeline state.
        return new ProgressInfo(true, getCatchupProgram() != null, progress, duration,
                timeFormat.format(new Date(catchupProgram.getStartTime())), timeFormat.format(new Date(catchupProgram.getEndTime())),
                "catchup progress updater: playbackPos=" + position + "-> progress=" + progress + ": " + message);
    }

    @Override
    public boolean isActive() {
        // While seeking, refreshView and scheduleUpdate skip this source, so the bar is not
        // overwritten during a drag.
        return !progressContext.isSeeking();
    }

    @Override
    public void updateView(long oldPosition, long newPosition, MediaControllerCallbacks callbacks) {
        // Shows the signed distance from the seek start, e.g. 60000 to 90000 gives "+00:30";
        // callbacks must be a MediaControllerView.
        String infoTime = progressContext.getFormatter().formatTime(newPosition - oldPosition, true);
        ((MediaControllerView) callbacks).showMessage(infoTime);
    }

    @Override
    public ProgramInfo getCatchupProgram() {
        long position = progressContext.getPlaybackService().getProgress().getPosition();
        if (position < 0)
            position = 0;

        ChannelCurrentProgram tvgProgram = progressContext.getTvgProgram();
        // Needs a tvg programme with starting catchup options; the lookup seeks the shared
        // timeline, so it moves that timeline too.
        long now = position + tvgProgram.getStartingCatchupOptions().getPositionTime();
        return tvgProgram.seekTo(now).getCurrent();
    }
}
