package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import epg.core.model.program.ProgramInfo;

public interface ProgressSource {
    /**
     * Inactive, with a range of 1000 and empty labels.
     */
    ProgressInfo EMPTY = new ProgressInfo(false, false, 0, 1000, "", "", "empty");

    /**
     * Возвращает информацию для построения прогресса-бара.
     */
    @NonNull
    ProgressInfo getInfo();

    /**
     * Преобразует позицию прогресс-бара в позицию воспроизведения.
     */
    long toPosition(int progress);

    /**
     * Текущая программа или null.
     */
    @Deprecated
    ProgramInfo getCatchupProgram();

    /**
     * Может ли быть запрошено обновление UI.
     */
    boolean isActive();

    /**
     * Показывает пользователю изменение позиции относительно начала перемотки.
     * @param seekStartPosition позиция, с которой начали перемотку.
     */
    void updateView(long seekStartPosition, long currentPosition, MediaControllerCallbacks callbacks);
}
