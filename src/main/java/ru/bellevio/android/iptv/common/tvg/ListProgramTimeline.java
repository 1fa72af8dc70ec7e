/*
 * ProgramTimeline backed by a preloaded list of programs. updateTime picks current and next from
 * the list itself rather than waiting for a repository query, and registered observers receive the
 * current program whenever it changes. The next program after a current one is simply the
 * following list element, so the list must be ordered by start time for next to be correct.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.player.progress.CatchupProgress;
import epg.core.model.program.ProgramInfo;
import tvg.lib.model.program.TvgChannel;

public class ListProgramTimeline extends ProgramTimeline {

    private final List<ProgramInfo> programs;
    private final List<Observer<ProgramInfo>> observers = new ArrayList<>();

    public ListProgramTimeline(TvgChannel channel, List<ProgramInfo> programs) {
        super(channel);
        this.programs = programs;
    }

    @Override
    protected void onProgramChanged(ProgramInfo oldCurrent, ProgramInfo newCurrent, ProgramInfo next) {
        // Observers are notified only when the identity of the current program changes, not when
        // only next changes.
        if (oldCurrent != newCurrent) {
            String message = "program changed " + oldCurrent + "-> " + newCurrent;
            notifyObservers();
        }
    }

    @Override
    public void updateTime(long time) {
        ProgramInfo current = null;
        ProgramInfo next = null;

        // Example with A 10:00–11:00 and B 11:00–12:00: at 10:30, current is A and next is B. At
        // 9:30 there is no current and next is A, the first program starting later. At 12:30 both
        // are null.
        for (int i=0; i<programs.size(); i++) {
             ProgramInfo program = programs.get(i);
             if (program.getStartTime() <= time && time < program.getEndTime()) {
                 current = program;
                 next = (i+1) < programs.size() ? programs.get(i+1) : null;
                 break;
             } else if (next == null && program.getStartTime() > time) {
                 next = program;
             }
        }

        // update marks the data not outdated; the base updateTime that follows recomputes progress
        // and can mark it outdated again, for example once the current program has ended.
        update(current, next, time);

        super.updateTime(time);
    }

    public ProgramInfo getProgramInfo() {
        return getCurrent();
    }

    /**
     * Only the first non-placeholder program decides: it is playable if it has started by time. An
     * empty list or one with only placeholders gives false.
     */
    public boolean isPlayableAt(Context context, long time) {
        for (ProgramInfo program: programs) {
            if (!CatchupProgress.isPlaceholderProgram(context, program)) {
                return program.getStartTime() <= time;
            }
        }
        return false;
    }

    public void addObserver(Observer<ProgramInfo> observer) {
        // A duplicate add is ignored; a new observer immediately receives the current program,
        // which may be null.
        if (!observers.contains(observer)) {
            observers.add(observer);
            observer.onChanged(getCurrent());
        }
    }

    public void removeObserver(Observer<ProgramInfo> observer) {
        observers.remove(observer);
    }

    private void notifyObservers() {
        if (observers.isEmpty()) return;

        ProgramInfo info = getCurrent();
        // Iterating over a copy lets an observer add or remove observers from inside onChanged.
        for (Observer<ProgramInfo> observer : new ArrayList<>(observers)) {
            observer.onChanged(info);
        }
    }

    @Override
    public String toString() {
        String programString;
        // Up to the first 20 programs are listed one per line; setLength removes the final
        // newline, which exists because at least one program was appended.
        if (programs.size() == 0) {
            programString = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i=Math.max(0, 0); i < Math.min(programs.size(), 20); i++) {
                builder.append(programs.get(i)).append("\n");
            }
            builder.setLength(builder.length() - 1);
            programString = builder.toString();
        }

        return "CurrentProgramPreloaded{_programs=" + programString + '}';
    }
}
