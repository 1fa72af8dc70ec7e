package tvg.lib.model.program;

/**
 * A channel as the TV guide sees it: the keys that match it to guide data and its time shift.
 * Implementations are map keys, so they define equals and hashCode.
 */
public interface TvgChannel {
    String getName();

    String getTvgId();

    String getTvgName();

    /** Hours added to the guide's times for this channel (the playlist's tvg-shift). */
    int getTvgShift();
}
