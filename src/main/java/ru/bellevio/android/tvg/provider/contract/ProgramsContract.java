package ru.bellevio.android.tvg.provider.contract;

import android.net.Uri;

import ru.bellevio.android.tvg.provider.TvgContract;

/**
 * Programmes of the published guide channels: _id, channel_id, start_time, end_time (ms UTC),
 * title, subtitle, description, categories (one per line), icon.
 */
public final class ProgramsContract {

    private ProgramsContract() {
    }

    public static Uri getContentUri() {
        return Uri.withAppendedPath(TvgContract.BASE_URI, "programs");
    }
}
