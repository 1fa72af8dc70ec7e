package ru.bellevio.android.iptv.common.tvg;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;

/**
 * The guide sources screen (settings entry "screen_epg_sources").
 */
public class TvgSourcesActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return new TvgSourcesFragment();
    }
}
