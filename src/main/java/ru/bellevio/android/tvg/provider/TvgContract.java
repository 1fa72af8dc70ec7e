package ru.bellevio.android.tvg.provider;

import android.net.Uri;

/**
 * Names of the TV guide provider: its authority and the tables it serves.
 */
public final class TvgContract {

    public static final String AUTHORITY = "ru.bellevio.android.tvg.provider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    static final String SOURCES = "sources";
    static final String CHANNELS = "channels";
    static final String PROGRAMS = "programs";

    private TvgContract() {
    }

    public static final class EpgSqlUriBuilder {
        private EpgSqlUriBuilder() {
        }

        /** Imported sources: url, last_modified, updated. */
        public static Uri getSourcesUri() {
            return Uri.withAppendedPath(BASE_URI, SOURCES);
        }

        /** Published guide channels: source_id, xmltv_id, name, icon. */
        public static Uri getChannelsUri() {
            return Uri.withAppendedPath(BASE_URI, CHANNELS);
        }
    }
}
