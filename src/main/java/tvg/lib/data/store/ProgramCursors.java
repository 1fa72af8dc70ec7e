package tvg.lib.data.store;

import android.database.Cursor;
import android.database.MatrixCursor;

import tvg.lib.model.channel.ChannelItem;

/**
 * Prepares a channel's programme cursor for the schedule lists. The channel's time shift is not
 * applied here: the lists apply it once, through ProgramList.
 */
public final class ProgramCursors {

    private static final String[] COLUMNS = {"_id", "channel_id", "start_time", "end_time", "title",
            "subtitle", "description", "categories", "icon"};

    private ProgramCursors() {
    }

    /** A failed query (null) reads as no programmes. */
    public static Cursor wrap(Cursor programs, ChannelItem channel, TvgSettings settings) {
        return programs != null ? programs : new MatrixCursor(COLUMNS);
    }
}
