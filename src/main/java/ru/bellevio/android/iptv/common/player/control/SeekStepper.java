package ru.bellevio.android.iptv.common.player.control;

/**
 * Seek step that grows with the distance already covered by a run of seeks. Built from
 * {step0, count0, step1, count1, stepLast}: count0 steps of step0, then count1 steps of step1,
 * then stepLast.
 */
public class SeekStepper {

    private final int[] steps;
    // Where the run of seeks started and where it is now; -1 = no run.
    private long origin = -1;
    private long last = -1;

    public SeekStepper(int[] steps) {
        this.steps = steps;
    }

    public int getFirstStep() {
        return steps[0];
    }

    /** The step for the next seek of the run recorded so far. */
    public long nextStep() {
        return stepFor(origin == -1 ? 0 : Math.abs(last - origin));
    }

    /** The step for a seek that has just reached position; starts a run if none. */
    public int nextStep(int position) {
        recordSeek(position);
        return stepFor(Math.abs(last - origin));
    }

    public void recordSeek(long position) {
        if (origin == -1) {
            origin = position;
        }
        last = position;
    }

    public void reset() {
        origin = -1;
        last = -1;
    }

    private int stepFor(long distance) {
        long first = (long) steps[0] * steps[1];
        if (distance < first) {
            return steps[0];
        }
        return distance < first + (long) steps[2] * steps[3] ? steps[2] : steps[4];
    }
}
