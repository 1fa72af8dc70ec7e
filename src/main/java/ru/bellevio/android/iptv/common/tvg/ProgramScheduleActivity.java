package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;

/**
 * A channel's schedule by day. ProgramScheduleFragment brings its own toolbar, so the activity
 * keeps the base theme, which has no action bar.
 */
public class ProgramScheduleActivity extends BaseSinglePaneActivity {

    public static void start(Context context, long playlistId, long channelId, String title) {
        context.startActivity(new Intent(context, ProgramScheduleActivity.class)
                .putExtra("playlist_id", playlistId)
                .putExtra("_id", channelId)
                .putExtra(Intent.EXTRA_TITLE, title));
    }

    @Override
    protected Fragment createFragment() {
        return new ProgramScheduleFragment();
    }
}
