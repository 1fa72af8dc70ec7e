package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import ru.bellevio.android.iptv.common.IptvBaseActivity;

/**
 * A channel's schedule by day. ProgramScheduleFragment brings its own toolbar and tabs, so the
 * activity only hosts it, with the launching extras as its arguments.
 */
public class ProgramScheduleActivity extends IptvBaseActivity {

    public static void start(Context context, long playlistId, long channelId, String title) {
        context.startActivity(new Intent(context, ProgramScheduleActivity.class)
                .putExtra("playlist_id", playlistId)
                .putExtra("_id", channelId)
                .putExtra(Intent.EXTRA_TITLE, title));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            ProgramScheduleFragment fragment = new ProgramScheduleFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "schedule")
                    .commit();
        }
    }
}
