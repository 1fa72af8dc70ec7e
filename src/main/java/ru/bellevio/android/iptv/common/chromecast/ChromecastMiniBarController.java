/*
 * Keeps the cast mini bar and the cast menu button in step with the activity lifecycle and the
 * cast preference. Whether casting is enabled comes from service availability and the user
 * preference. It is recomputed on a preference change, which also invalidates the options menu so
 * onCreateOptions can add or drop the cast button. While enabled, onStart and onStop add and
 * remove a CastSessionBinder; its consumer shows the bar when an item is cast and hides it when
 * null arrives. Visibility is saved in onSaveState and restored in the constructor, and onDestroy
 * releases the binder and unregisters the preference listener.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.CastButtonFactory;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class ChromecastMiniBarController implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final FragmentActivity activity;
    private final ChromecastService chromecastService;

    /**
     * The mini bar and its placeholder are shown alternately:
     * when one is visible, the other is gone.
     */
    private final View miniBarView;
    private final View miniBarPlaceholder;

    /**
     * Cast counts as usable only when the service reports it available and the preference is on.
     * onStart, onStop and onCreateOptions all check this.
     */
    private boolean enabled;

    public ChromecastMiniBarController(final FragmentActivity activity, Bundle instanceState) {
        this.activity = activity;
        chromecastService = ChromecastService.getInstance(activity);
        updateEnabled();

        miniBarView = activity.findViewById(R.id.mini_bar);
        miniBarPlaceholder = activity.findViewById(R.id.mini_bar_placeholder);
        if (instanceState != null) {
            // Uses the same key as onSaveState. A bundle without the key shows the bar.
            setMiniBarVisible(instanceState.getBoolean("miniBarVisibility", true));
        }

        castSession = new CastSessionBinder(activity, item -> setMiniBarVisible(item != null));
        PreferenceManager.getDefaultSharedPreferences(activity)
                .registerOnSharedPreferenceChangeListener(this);
    }

    private void updateEnabled() {
        enabled = chromecastService.isAvailable() &&
                AppPreferences.getInstance(activity).isChromecastEnabled();
    }

    private final CastSessionBinder castSession;

    private void setMiniBarVisible(boolean visible) {
        miniBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The placeholder may be null, in which case only the bar itself is toggled.
        if (miniBarPlaceholder != null)
            miniBarPlaceholder.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void onDestroy() {
        castSession.release();
        PreferenceManager.getDefaultSharedPreferences(activity)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onStop() {
        if (enabled) {
            ChromecastService.getInstance(activity).removeListener(castSession);
        }
    }

    public void onStart() {
        if (enabled) {
            ChromecastService.getInstance(activity).addListener(castSession, true);
        }
    }

    public void onSaveState(Bundle bundle) {
        bundle.putBoolean("miniBarVisibility", miniBarView.getVisibility() == View.VISIBLE);
    }

    public void onCreateOptions(MenuInflater menuInflater, Menu menu) {
        if (enabled) {
            menuInflater.inflate(R.menu.chromecast, menu);
            CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu, R.id.menu_item_cast);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the chromecast_enabled key matters here; changes to any other preference are
        // ignored.
        if ("chromecast_enabled".equals(key)) {
            updateEnabled();
            activity.invalidateOptionsMenu();
        }
    }
}
