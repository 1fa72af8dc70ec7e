/*
 * Keeps the media controller's bar in step with the player. Player events update the shared
 * context flags, then a progress source is chosen from the service, tvg programme and live state,
 * and a refresh is posted to the handler if that source is active. Seeks run the other way: the
 * freshly chosen source turns the bar value into a player position for the player. The view must
 * be a MediaControllerView, since it is cast whenever progress or messages are shown.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;
import android.os.Handler;
import android.widget.SeekBar;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.TvgSourceManager;

/**
 * Обновляет прогресс воспроизведения в {@link MediaControllerView} по данным {@link PlaybackService}.
 * В зависимости от типа проигрываемого объекта использует соответствующий {@link ProgressSource}.
 */
public class ProgressController implements PlayerEventListener {
    /**
     * Each thread gets its own TimeFormatter because an instance reuses a single buffer.
     */
    private final ThreadLocal formatterHolder = new ThreadLocal() { //NOSONAR
        @Override
        protected Object initialValue() {
            return new TimeFormatter();
        }
    };

    private final ProgressContext progressContext;
    private final Handler handler;

    /**
     * Starts as the empty source and is replaced on each selection.
     */
    private ProgressSource progressSource = new EmptyProgress();
    private final TvgSourceManager.Listener tvgSource;
    private final MediaControllerCallbacks view;

    public ProgressController(@NonNull TvgSourceManager.Listener tvgSource, @NonNull MediaControllerCallbacks view, @NonNull Handler handler) {
        this.tvgSource = tvgSource;
        this.view = view;
        this.handler = handler;
        progressContext = new ProgressContext(formatterHolder, tvgSource);
    }

    /**
     * Order matters: no service or no source gives empty; a tvg programme whose catchup options
     * the player accepts gives archive; a live stream gives live, or empty until live mode is
     * flagged; anything else is a movie.
     */
    private ProgressSource selectProgressSource() {
        ProgressContext progressContext = this.progressContext;
        PlaybackService service = progressContext.getPlaybackService();
        if (service == null)
            return new EmptyProgress();

        if (service.getCurrentSource() == null) {
            // Источник воспроизведения ещё не задан
            return new EmptyProgress();
        }

        ChannelCurrentProgram channelCurrentProgram = progressContext.getTvgProgram();
        if (channelCurrentProgram != null) {
            // Воспроизведение из архива
            CatchupOptions catchup = channelCurrentProgram.getStartingCatchupOptions();
            if (service.getPlayer().canUseCatchup(catchup))
                return new CatchupProgress(progressContext);
        }

        if (service.getProgress().isLive())
            return progressContext.isLive() ? new LiveProgress(progressContext) : new EmptyProgress();

        return new MovieProgress(progressContext);
    }

    /**
     * Выбирает источник прогресса и, если он активен, планирует обновление контрола.
     */
    private void scheduleUpdate() {
        // The refresh is posted, so it runs later on the handler's thread and selects the source
        // again then.
        progressSource = selectProgressSource();
        if (progressSource.isActive())
            handler.post(new ProgressUpdateRunnable(this));
    }

    @MainThread
    public long syncProgress() {
        // Re-selects first so the returned progress matches the current state; returns 0 when the
        // source is inactive.
        progressSource = selectProgressSource();
        return refreshView();
    }

    /**
     * Перематывает воспроизведение на позицию, соответствующую прогресс-бару.
     *
     * @param progress позиция на прогресс-баре.
     */
    @MainThread
    public void seekTo(int progress, long duration) {
        PlaybackService service = progressContext.getPlaybackService();
        if (service == null) return;

        // Syncing first makes toPosition use the source and programme in effect now.
        syncProgress();

        long position = progressSource.toPosition(progress);
        // startSeek may return null, and then no offset message is shown.
        PlaybackController.SeekState seekData = service.getPlayer().startSeek(position, duration);
        if (seekData != null)
            progressSource.updateView(seekData.getStartPosition(), position, view);
    }

    private int refreshView() {
        if (progressSource.isActive()) {
            ProgressInfo info = progressSource.getInfo();
            ((MediaControllerView) view).updateProgress(info);
            return info.progress;
        }
        return 0;
    }

    /** Ограничивает прогресс так, чтобы время программы не превышало timeShift. */
    @Deprecated
    public int clampSeekProgress(SeekBar seekBar, int newValue, long timeShift) {
        int progress = newValue;
        ProgramInfo catchupProgram = progressSource.getCatchupProgram();
        // Compares wall-clock times; e.g. start 10:00 and timeShift 10:20 turn 30 minutes of
        // progress into 20 minutes and move the bar there.
        if (catchupProgram != null && catchupProgram.getStartTime() + progress > timeShift) {
            progress = (int) (timeShift - catchupProgram.getStartTime());
            seekBar.setProgress(progress);
        }
        return progress;
    }

    @Deprecated
    public ProgramInfo getCatchupProgram() {
        return progressSource.getCatchupProgram();
    }

    public void refresh() {
        progressSource = selectProgressSource();
        refreshView();
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        // Cases are event ordinals; 17 and 18 only toggle seeking, unlisted events do nothing, and
        // every other listed case ends in scheduleUpdate.
        switch (event.ordinal()) {
            case 3:
            case 4:
                progressContext.setPlaying(true);
                break;
            case 6:
            case 9:
            case 14:
                // The source is chosen and the refresh posted before the flags below are reset,
                // but refreshProgress runs later and reads the context as it is then.
                progressSource = selectProgressSource();
                if (progressSource.isActive())
                    handler.post(() -> refreshProgress(this));
                progressContext.setLive(false);
                progressContext.setPlaying(false);
                progressContext.setPauseTime(0);
                break;
            case 10:
            case 11:
                progressContext.setLive(true);
                // Live mode records the tvg clock at this event as the pause time.
                progressContext.setPauseTime(tvgSource.getCurrentTimeMillis());
                break;
            case 13:
                break;
            case 17:
                progressContext.setSeeking(true);
                // Returns without scheduling, since sources are inactive while seeking.
                return;
            case 18:
                progressContext.setSeeking(false);
                return;
            default:
                return;
        }
        scheduleUpdate();
    }

    /**
     * Отмечает начало перемотки.
     */
    public void onSeekStarted() {
        progressContext.setSeeking(true);
    }

    /**
     * Обновляет контрол текущей информацией о прогрессе и возвращает текущий прогресс.
     */
    public static int refreshProgress(ProgressController controller) {
        // Unlike refreshView, this skips the isActive check and pushes info from whichever source
        // is current.
        ProgressInfo info = controller.progressSource.getInfo();
        ((MediaControllerView) controller.view).updateProgress(info);

        return info.progress;
    }

    public void attach(Context context, PlaybackService service) {
        progressContext.attach(context, service);
    }

    public void setTvgProgram(ChannelCurrentProgram channelCurrentProgram) {
        progressContext.setTvgProgram(channelCurrentProgram);
        // Rescheduling lets a new programme change the source and the bar straight away.
        scheduleUpdate();
    }
}
