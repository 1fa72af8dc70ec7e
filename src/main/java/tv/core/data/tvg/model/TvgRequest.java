package tv.core.data.tvg.model;

/**
 * A TV guide import request, as reported in the import analytics.
 */
public interface TvgRequest {
    /** Time of the source's last successful import, 0 if never. */
    long getStartTime();
}
