package ru.bellevio.android.iptv.common.tvg;

import androidx.annotation.NonNull;

import epg.core.model.program.ProgramInfo;
import tvg.lib.model.program.TvgChannel;

/**
 * <p>Class that handles data for program on the fly for channels list.</p>
 * <p>Use {@link #update(ProgramInfo, ProgramInfo, long)} to set current, next programs and to mark
 * it "not outdated". {@link #isOutdated()} then will return <i>false</i> and no new data
 * request is needed. Mark program as outdated again by invoking
 * {@link #markOutdated()} or {@link #updateTime(long)} with outdated parameters.</p>
 * <p>Use {@link #getCurrent()} and {@link #getNext()} to get current and next programs</p>
 */
public class ProgramTimeline {

    /**
     * The channel may be null; the updater then clears the programs without a query.
     */
    private final TvgChannel channel;
    private volatile boolean outdated;
    private volatile ProgramInfo current = null;
    private volatile ProgramInfo next;
    private volatile int progress = 0;

    public ProgramTimeline(TvgChannel channel) {
        this.channel = channel;
        // A new timeline starts outdated, so the first updater pass requests its programs.
        this.outdated = true;
    }

    private void updateProgress(long time) {

        // A time earlier than the current program's start makes the data unusable, so progress is
        // cleared and fresh data is requested.
        if (current != null && time < current.getStartTime()) {
            progress = -1;
            outdated = true;
            return;
        }

        // When current is missing or has ended: next becomes current if it is airing, next is kept
        // as upcoming if it has not ended, and otherwise both are cleared. The first and last
        // cases mark the timeline outdated.
        if (current == null || time > current.getEndTime() ) {
            if (next != null && next.getStartTime() <= time && next.getEndTime() > time) {
                setCurrentAndNext(next, null, time);
                outdated = true;
            } else if ((next == null && current == null) || (next != null && time < next.getEndTime())) {
                setCurrentAndNext(null, next, time);
            } else {
                setCurrentAndNext(null, null, time);
                outdated = true;
            }
        }

        ProgramInfo currentProgram = current;
        if (current == null) {
            progress = -1;
        } else {
            // Progress uses a 0 to 1000 scale; 1000 means current has ended and a refresh is
            // needed.
            progress = currentProgram.getProgress(time, 1000);
            if (progress == 1000) outdated = true;
        }
    }

    private void setCurrentAndNext(ProgramInfo currentProgram, ProgramInfo nextProgram, long time) {

        // Programs are compared by identity, so equal but distinct objects still count as a
        // change.
        if (currentProgram != current || nextProgram != next) {

            ProgramInfo oldCurrent = this.current;
            this.current = currentProgram;
            this.next = nextProgram;

            // The mutual recursion ends once a call finds current and next unchanged.
            updateProgress(time);
            onProgramChanged(oldCurrent, currentProgram, nextProgram);
        }
    }

    protected void onProgramChanged(ProgramInfo oldCurrent, ProgramInfo newCurrent, ProgramInfo next) {}

    public ProgramInfo getNext() {
        return next;
    }

    public long getNextStartTime() {
        synchronized (this) {
            return next != null ? next.getStartTime() : Long.MAX_VALUE;
        }
    }

    public final ProgramInfo getCurrent() {
        synchronized (this) {
            return current;
        }
    }

    public final int getProgress() {
        synchronized (this) {
            return progress;
        }
    }

    public final boolean isOutdated() {
        return outdated;
    }

    /**
     * <p>Marks data as outdated.</p>
     */
    void markOutdated() {
        outdated = true;
    }

    /**
     * @return Channel assigned to this timeline.
     */
    final TvgChannel getChannel() {
        return channel;
    }

    public boolean isEmpty() {
        return current == null && next == null;
    }

    /**
     * <p>Sets current and next programs, calculates progress and marks it as not outdated.</p>
     */
    public final void update(ProgramInfo current, ProgramInfo next, long time) {
        synchronized (this) {
            setCurrentAndNext(current, next, time);
            // outdated is cleared after setCurrentAndNext, overriding any outdated flag set while
            // updating.
            outdated = false;
        }
    }

    /**
     * <p>Verifies if current programs are fine for given time. Updates progress if time got out of bounds.
     * If new program returned by {@link #getCurrent()} is changed then marks current as outdated.</p>
     */
    public void updateTime(long time) {
        synchronized (this) {
            updateProgress(time);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return (channel != null ? channel.getName() : null) + "|p=" + (current != null ? current.getTitle() : null)
            + "|next=" + (next != null ? next.getTitle() : null)
            + "|progress=" + progress + "|_outdated=" + outdated;
    }
}
