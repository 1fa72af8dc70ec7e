/*
 * Base activity for the app's screens. It wraps every base context with ConfigurationUtil using
 * the current configuration. It applies the theme before the window is built and treats the Up
 * arrow as finish. On each resume it restarts itself if the chosen theme differs from the one last
 * recorded as active.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ru.bellevio.android.iptv.common.player.ui.FocusHelper;
import ru.bellevio.android.iptv.common.util.ActivityUtil;
import ru.bellevio.android.iptv.common.util.ConfigurationUtil;
import ru.bellevio.android.iptv.common.util.ThemeUtils;

public abstract class IptvBaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(ConfigurationUtil.wrapContext(newBase, newBase.getResources().getConfiguration()));
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // Must run before super.onCreate, since a theme set after the window and views exist has
        // no effect; subclasses replace applyTheme, as NavigationChannelsActivity does with the
        // fullscreen theme.
        applyTheme();
        super.onCreate(savedInstanceState);
        FocusHelper.fixActionBarFocus(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the Up arrow is taken here; it closes this screen rather than navigating to a
        // parent activity.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restart in case the theme has changed
        int currentTheme = ThemeUtils.defaultTheme;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String keyDefaultValue = getString(R.string.default_theme);
        String selectedTheme = preferences.getString("theme", keyDefaultValue);

        // Both reads fall back to the same default, so with neither key stored nothing restarts.
        // Example: theme "dark" with active_theme "light" records "dark" and relaunches.
        if (!selectedTheme.equals(preferences.getString("active_theme", keyDefaultValue))) {

            // Recording the new theme before relaunching keeps the new instance's onResume from
            // seeing a mismatch and restarting again.
            preferences.edit()
                    .putString("active_theme", selectedTheme)
                    .apply();

            // Seamless restart
            int flags = ActivityUtil.defaultFlags;
            finish();

            // Reuses the launching intent so its extras reach the new instance; setClass targets
            // the concrete subclass.
            final Intent intent = getIntent();
            intent.setClass(this, getClass());
            intent.setFlags(flags);
            intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.TRUE);
            startActivity(intent);
        }
    }

    public void applyTheme() {
        ThemeUtils.applyTranslucentTheme(this);
    }
}
