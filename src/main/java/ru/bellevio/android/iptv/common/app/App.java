package ru.bellevio.android.iptv.common.app;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.LicensesActivity;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * The application: names the app's screens and resources.
 */
public class App extends IptvApplication {

    @Override
    public int getChannelsLayoutId() {
        return R.layout.activity_channels;
    }

    @Override
    public Class getMainActivityClass() {
        return ChannelsActivity.class;
    }

    @Override
    public Class getPlayerActivityClass() {
        return VideoActivity.class;
    }

    @Override
    public int getThemeResId() {
        return R.style.Theme_Dark;
    }

    @Override
    public int getStyleResId() {
        return R.style.FullscreenTheme;
    }

    @Override
    public Class getChannelsActivityClass() {
        return ChannelsActivity.class;
    }

    @Override
    public Class getSettingsActivityClass() {
        return SettingsActivity.class;
    }

    @Override
    public Class getLicensesActivityClass() {
        return LicensesActivity.class;
    }
}
