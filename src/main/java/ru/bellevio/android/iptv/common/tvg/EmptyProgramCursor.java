package ru.bellevio.android.iptv.common.tvg;

import android.database.MatrixCursor;

/**
 * An empty {@link MatrixCursor} with the program column names.
 */
public class EmptyProgramCursor extends MatrixCursor {

    /**
     * The column names match the program query, so readers find the same columns with zero rows.
     */
    private final static String[] COLUMNS = new String[] {
            "_id",
            "channel_id", "start_time", "end_time", "title",
            "subtitle", "description", "categories", "icon" };

    public EmptyProgramCursor() {
        super(COLUMNS);
    }
}
