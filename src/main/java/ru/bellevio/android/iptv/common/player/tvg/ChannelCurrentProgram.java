package ru.bellevio.android.iptv.common.player.tvg;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.tvg.ListProgramTimeline;

/**
 * Объект с информацией о текущем состоянии на канале.
 */
public class ChannelCurrentProgram {
    /**
     * Field name aside, this holds the playback item whose channel supplies the starting catchup
     * options.
     */
    private final PlaybackItem playbackState;
    @NonNull
    private final ListProgramTimeline currentProgram;
    private CatchupOptions startingCatchupOptions;

    /**
     * @param playbackState команда воспроизведения канала.
     * @param currentProgram лента программ канала.
     */
    public ChannelCurrentProgram(PlaybackItem playbackState, @NonNull ListProgramTimeline currentProgram) {
        this.playbackState = playbackState;
        // Snapshot of the channel's options at construction; it may be null, and then
        // getCatchupState always returns null.
        this.startingCatchupOptions = playbackState.getChannel().getCatchupOptions();
        this.currentProgram = currentProgram;
    }

    /**
     * Builds the channel to play from playbackTime. Within 2 s of the start, or before it, the
     * result plays live with null options. Otherwise type, days, template and playlist URL are
     * kept, with now, playbackTime and the program added. Example: start 20:00:00 and now
     * 20:00:01.5 gives 20:00:02 >= now, so live; now 20:00:03 gives catchup.
     */
    public static Channel createCatchupState(long playbackTime, long now,
                                             ProgramInfo currentProgram,
                                             Channel channel,
                                             CatchupOptions catchupOptions) {
        /* Если программа началась менее 2 секунд назад или ещё не началась, играем live:
        * убираем настройки архива в channel
        */
        return channel.withCatchupOptions(playbackTime + 2000 >= now ? null :
                new CatchupOptions(catchupOptions.getType(), catchupOptions.getDays(),
                        catchupOptions.getTemplate(),
                        catchupOptions.getPlaylistUrl(), now, playbackTime, currentProgram));
    }

    @Nullable
    public Channel getCatchupState() {
        if (startingCatchupOptions == null)
            return null;

        // Once the timeline's progress passes 500 the next program is used, otherwise the current
        // one; either may be absent.
        ProgramInfo program = currentProgram.getProgress() > 500 ? currentProgram.getNext() : currentProgram.getCurrent();
        if (program == null)
            return null;

        // The wall clock is taken as "now" here, so two calls a few seconds apart can give live
        // and catchup.
        return createCatchupState(program.getStartTime(), System.currentTimeMillis(), program, playbackState.getChannel(), startingCatchupOptions);
    }

    /**
     * The channel that plays the programme after the current one from its start, or null without
     * catch-up options or a next programme.
     */
    @Nullable
    public Channel getNextChannel() {
        ProgramInfo next = currentProgram.getNext();
        if (startingCatchupOptions == null || next == null)
            return null;
        return createCatchupState(next.getStartTime(), System.currentTimeMillis(), next,
                playbackState.getChannel(), startingCatchupOptions);
    }

    /**
     * Возвращает команду воспроизведения канала.
     */
    public PlaybackItem makePlayCommand(boolean requestLive) {
        return CatchupHelper.buildDirectStream(playbackState, requestLive);
    }

    /** Объект, поддерживающий текущее состояние канала. */
    @Deprecated
    @NonNull
    public ListProgramTimeline getCurrentProgram() {
        return currentProgram;
    }

    /** Начальные настройки архива. */
    public CatchupOptions getStartingCatchupOptions() {
        return startingCatchupOptions;
    }

    /**
     * Есть ли активная передача.
     */
    public boolean isCurrentAt(Context context, long time) {
        return currentProgram.isPlayableAt(context, time);
    }

    /**
     * Добавить слушателя смены текущей программы на канале.
     */
    public void addObserver(Observer programObserver) {
        this.currentProgram.addObserver(programObserver);
    }

    /**
     * Убрать слушателя смены текущей программы на канале.
     */
    public void removeObserver(Observer programObserver) {
        this.currentProgram.removeObserver(programObserver);
    }

    /** Обновить начальные настройки архива. */
    public void setStartingCatchupOptions(CatchupOptions startingCatchupOptions) {
        // Replacing these shifts every archive position derived in CatchupProgress and
        // BaseProgress.
        this.startingCatchupOptions = startingCatchupOptions;
    }

    /**
     * Обновить список текущих событий на момент time.
     */
    @NonNull
    public ListProgramTimeline seekTo(long time) {
        // Mutates the shared timeline and returns that same object, so every holder of it is moved
        // to time.
        currentProgram.updateTime(time);
        return currentProgram;
    }

    @Override
    public String toString() {
        return "ChannelCurrentProgram{" +
                "_playCommand=" + playbackState +
                ", _currentProgram=" + currentProgram +
                ", _startingCatchupOptions=" + startingCatchupOptions +
                '}';
    }
}
