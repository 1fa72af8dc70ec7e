package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import epg.core.model.program.ProgramInfo;

/**
 * Пустой источник прогресса: используется, когда нет сервиса воспроизведения
 * или текущего источника.
 */
class EmptyProgress implements ProgressSource {

    @NonNull
    @Override
    public ProgressInfo getInfo() {
        return EMPTY;
    }

    @Override
    public boolean isActive() {
        // Active so refreshes push the empty info to the view when there is no service or source.
        return true;
    }

    @Override
    public void updateView(long oldPosition, long newPosition, MediaControllerCallbacks callbacks) {
    }

    @Override
    public long toPosition(int progress) {
        return 0;
    }

    @Override
    public ProgramInfo getCatchupProgram() {
        return null;
    }
}
