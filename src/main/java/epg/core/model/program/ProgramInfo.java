package epg.core.model.program;

import java.util.Objects;

/**
 * One TV guide programme: start and end times (ms), title and the programme row id.
 */
public class ProgramInfo {

    private final long startTime;
    private final long endTime;
    private final String title;
    private final long programId;

    public ProgramInfo(long startTime, long endTime, String title, long programId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.programId = programId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public long getProgramId() {
        return programId;
    }

    public long getLength() {
        return endTime - startTime;
    }

    public long getDuration() {
        return getLength();
    }

    /**
     * Elapsed part of the programme at time, scaled to 0..max. Exactly max at or after the end,
     * which timelines read as "ended".
     */
    public int getProgress(long time, int max) {
        if (time >= endTime)
            return max;
        if (time <= startTime)
            return 0;
        return (int) ((time - startTime) * max / (endTime - startTime));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ProgramInfo))
            return false;
        ProgramInfo other = (ProgramInfo) o;
        return startTime == other.startTime && endTime == other.endTime
                && programId == other.programId && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime, title, programId);
    }

    @Override
    public String toString() {
        return "ProgramInfo{" + programId + ", '" + title + "', " + startTime + ".." + endTime + '}';
    }
}
