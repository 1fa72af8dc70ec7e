package ru.bellevio.android.iptv.common.tvg;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;
import ru.bellevio.android.iptv.common.util.ThemeUtils;

/**
 * The guide sources screen (settings entry "screen_epg_sources").
 */
public class TvgSourcesActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return new TvgSourcesFragment();
    }

    /** TvgSourcesFragment puts its add and refresh items in the window's action bar. */
    @Override
    public void applyTheme() {
        ThemeUtils.applyTheme(this);
    }
}
