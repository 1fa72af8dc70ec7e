/*
 * Wraps the app's default SharedPreferences in one shared instance with typed getters and setters
 * for player, channel list, proxy, parental and access-control settings. The nested enums map
 * stored string keys or ordinals to typed values. Their fromKey lookups return null on an unknown
 * key, except BackgroundPlayType, which falls back to DISABLED, so most getters add their own
 * defaults. The constructor migrates legacy keys once. Some getters detect or migrate a value on
 * first read and write it back, so later reads take the stored path.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import java.io.File;
import java.net.Proxy;

import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public class AppPreferences {

    /**
     * Video orientation choices, each tied to the string stored under "video_screen_orientation".
     */
    public enum ScreenOrientation {
        Landscape("video_screen_orientation_landscape"),
        Auto("video_screen_orientation_auto"),
        System("video_screen_orientation_system");

        private final String key;

        ScreenOrientation(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Scans the constants by index up to 3, which matches the three constants, so a new
         * constant needs the bound raised; an unknown or null key returns null, which
         * getVideoScreenOrientation turns into Landscape.
         */
        public static ScreenOrientation fromKey(String key) {
            for (int i = 0; i < 3; ++i) {
                ScreenOrientation mode = ScreenOrientation.values()[i];
                if (mode.key.equals(key))
                    return mode;
            }
            return null;
        }
    }

    /**
     * Acceleration choices stored as strings under "hardware_acceleration";
     * getHardwareAccelerationMode folds them into the player's decoder modes.
     */
    public enum HardwareAcceleration {
        AUTOMATIC("hardware_acceleration_auto"),
        FULL("hardware_acceleration_enabled"),
        DISABLED("hardware_acceleration_disabled"),
        DECODING("hardware_acceleration_decoding");

        private final String key;

        HardwareAcceleration(String key) {
            this.key = key;
        }

        /**
         * Same fixed-bound scan as ScreenOrientation.fromKey, here up to 4 to match the four
         * constants; an unknown key gives null.
         */
        public static HardwareAcceleration fromKey(String key) {
            for (int i = 0; i < 4; ++i) {
                HardwareAcceleration acceleration = HardwareAcceleration.values()[i];
                if (acceleration.key.equals(key))
                    return acceleration;
            }
            return null;
        }
    }

    /**
     * Channel list layouts; setChannelsViewMode stores the constant's ordinal, so reordering
     * constants would remap saved choices.
     */
    public enum ChannelsViewMode {
        List(2131231117),
        Grid(2131231116),
        Tile(2131231118);

        private final int layoutRes;

        ChannelsViewMode(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }
    }

    /**
     * Selects which keys switch channels. mapKeyCode returns TRUE for one direction, FALSE for the
     * opposite and null for any key the mode does not use, so callers must treat null as not a
     * switch key.
     */
    public enum DpadSwitchMode {
        /**
         * DPAD_DOWN or CHANNEL_UP give TRUE and DPAD_UP or CHANNEL_DOWN give FALSE; page keys are
         * not mapped in this mode.
         */
        UP_DOWN("dpad_switch_channels") {
            @Override
            public Boolean mapKeyCode(int keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        return Boolean.TRUE;

                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        return Boolean.FALSE;

                    default:
                        return null;
                }
            }
        },
        /**
         * Right, page up and channel up give TRUE; left, page down and channel down give FALSE.
         */
        RIGHT_LEFT("dpad_switch_channels_right_left") {
            @Override
            public Boolean mapKeyCode(int keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_PAGE_UP:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        return Boolean.TRUE;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        return Boolean.FALSE;

                    default:
                        return null;
                }
            }
        },
        /**
         * Inverse of UP_DOWN on the d-pad, so DPAD_UP gives TRUE and DPAD_DOWN FALSE; page and
         * channel keys map as in RIGHT_LEFT.
         */
        DOWN_UP("dpad_switch_channels_reverse") {
            @Override
            public Boolean mapKeyCode(int keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_PAGE_UP:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        return Boolean.TRUE;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        return Boolean.FALSE;

                    default:
                        return null;
                }
            }
        },
        /**
         * Maps no key, so no key press switches channels through this mode.
         */
        DISABLED("dpad_switch_channels_disabled") {
            @Override
            public Boolean mapKeyCode(int keyCode) {
                return null;
            }
        };

        private final String key;

        DpadSwitchMode(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Base mapping that returns null; every constant overrides it.
         */
        @Nullable
        public Boolean mapKeyCode(int keyCode) {
            return null;
        }

        /**
         * Returns null on an unknown key, and getDpadSwitchMode passes that null straight to its
         * caller.
         */
        public static DpadSwitchMode fromKey(String key) {
            for (DpadSwitchMode mode: DpadSwitchMode.values()) {
                if (mode.key.equals(key))
                    return mode;
            }
            return null;
        }
    }

    /**
     * Background playback choices stored under "background_play_type"; the constructor migrates
     * the older boolean into this key.
     */
    public enum BackgroundPlayType {
        DISABLED("disabled"),
        PICTURE_IN_PICTURE("picture_in_picture"),
        AUDIO_ONLY("audio_only");

        private final String key;

        public String getKey() {
            return key;
        }

        BackgroundPlayType(String key) {
            this.key = key;
        }

        /**
         * An unknown or null key yields DISABLED rather than null, so getBackgroundPlayType never
         * returns null.
         */
        public static BackgroundPlayType fromKey(String key) {
            for (BackgroundPlayType type: BackgroundPlayType.values()) {
                if (type.key.equals(key))
                    return type;
            }

            return DISABLED;
        }
    }

    /**
     * Clock display choices; each pairs its stored key with a string resource id for its label.
     */
    public enum ClockMode {
        NO("no_clock", 2131755443),
        UI("ui", 2131755444),
        ALWAYS("always", 2131755442);

        private final int labelRes;
        private final String key;

        ClockMode(String key, int labelRes) {
            this.key = key;
            this.labelRes = labelRes;
        }

        /**
         * Resolves the label resource against the given context, so the text follows that
         * context's configuration.
         */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }

        public String getKey() {
            return key;
        }

        public static ClockMode fromKey(String key) {
            for (ClockMode mode: ClockMode.values()) {
                if (mode.getKey().equals(key)) {
                    return mode;
                }
            }

            return null;
        }
    }

    /**
     * Each key is an SQL ORDER BY fragment on the channels table; Manual orders by sort_id and
     * falls back to channels.number where sort_id is NULL. The ordinal is what gets stored, not
     * the fragment.
     */
    public enum ChannelsSortMode {
        Number("channels.number"),
        Name("channels.name COLLATE LOCALIZED"),
        Url("channels.url"),
        Manual("IFNULL(sort_id,channels.number)");

        private final String key;

        ChannelsSortMode(String key) {
            this.key = key;
        }

        public String getSqlOrder() {
            return key;
        }
    }

    /**
     * Every getter and setter reads and writes this store.
     */
    private final SharedPreferences prefs;

    /**
     * Created lazily in getInstance and kept for the life of the process.
     */
    private static AppPreferences instance;

    /**
     * Cached result of getUserAgent, built on first use.
     */
    private String userAgent;

    /**
     * The application context, used for resource strings, AppInfo and TV detection.
     */
    private final Context context;

    /**
     * Creates the instance on the first call from the application context, so the caller's
     * activity is not retained; later calls ignore their argument.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null)
            instance = new AppPreferences(context.getApplicationContext());

        return instance;
    }

    private AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        // Migrate legacy player settings
        if (!prefs.contains("use_external_player")) {
            // Writes the flag only once. A legacy "internal_player" value is inverted; otherwise
            // the external player is chosen when a streaming player package was set or the SDK is
            // below JELLY_BEAN_MR2. For example, internal_player=true gives
            // use_external_player=false.
            prefs.edit().putBoolean("use_external_player",
                prefs.contains("internal_player")
                    ? !prefs.getBoolean("internal_player", false)
                    : prefs.getString("steaming_player", null) != null ||
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2).apply();
        }

        // Converts the old boolean once: true becomes AUDIO_ONLY and false becomes DISABLED.
        // Removing the old key in the same edit keeps this from running again.
        if (prefs.contains("background_play")) {
            BackgroundPlayType backgroundPlayType =
                prefs.getBoolean("background_play", false) ? BackgroundPlayType.AUDIO_ONLY : BackgroundPlayType.DISABLED;

            prefs.edit()
                .remove("background_play")
                .putString("background_play_type", backgroundPlayType.getKey()).apply();
        }

        // Detects a TV device only when no value is stored, so a later user choice for tv_mode
        // survives restarts.
        if (!prefs.contains("tv_mode")) {
            boolean modeTvDetected = AppUtils.isTvDevice(context);
            prefs.edit().putBoolean("tv_mode", modeTvDetected).apply();
        }
    }

    public boolean isHidePlaylistUrl() {
        return prefs.getBoolean("access_control_hide_playlist_url", false);
    }

    public boolean isEpgSettingsLocked() {
        return prefs.getBoolean("access_control_lock_epg_settings", false);
    }

    public boolean isImportExportLocked() {
        return prefs.getBoolean("access__control_lock_import_export", false);
    }

    public boolean isPlaylistSettingsLocked() {
        return prefs.getBoolean("access_control_lock_playlist_settings", false);
    }

    public boolean isUdpProxiesSettingsLocked() {
        return prefs.getBoolean("access_control_lock_udp_proxies_settings", false);
    }

    public boolean isAutohideChannelsList() {
        return prefs.getBoolean("autohide_channels_list", false);
    }

    public boolean isAutoplayLastChannel() {
        return prefs.getBoolean("autoplay_last_channel", false);
    }

    public boolean isBrightnessGesture() {
        return prefs.getBoolean("brightness_gesture", true);
    }

    /**
     * Any stored value other than "categories_as_tabs", including the default, means list layout.
     */
    public boolean isCategoriesAsTabs() {
        String mode = prefs.getString("categories_appearance", "categories_as_list");
        return "categories_as_tabs".equals(mode);
    }

    public boolean isChromecastEnabled() {
        return prefs.getBoolean("chromecast_enabled", true);
    }

    public boolean isCastTranscodingEnabled() {
        return prefs.getBoolean("cast_transcoding_enabled", true);
    }

    /**
     * Inverts the external-player flag, which the constructor always initializes.
     */
    public boolean isInternalPlayer() {
        return !prefs.getBoolean("use_external_player", false);
    }

    public boolean isHideParentalLockChannels() {
        return prefs.getBoolean("hide_parental_lock_channels", false);
    }

    public boolean isMatchFavoritesByName() {
        final String modeName = prefs.getString("match_favorites", "match_favorites_by_name");
        return "match_favorites_by_name".equals(modeName);
    }

    public boolean isLockOnExit() {
        return prefs.getBoolean("parental_control_lock_on_exit", true);
    }

    public boolean isPressBackTwiceToExit() { return prefs.getBoolean("press_back_twice_to_exit", false); }

    public boolean isRestoreConnectionOnErrors() {
        return prefs.getBoolean("restore_connection_on_errors", false);
    }

    public boolean isRestoreConnectionOnErrorsInternalPlayer() {
        return prefs.getBoolean("restore_connection_on_errors_internal_player", true);
    }

    /**
     * Only the exact value "channel_list_content_all" returns true; the default shows the current
     * category.
     */
    public boolean isChannelListContentAll() {
        String mode = prefs.getString("channel_list_content", "channel_list_content_category");
        return "channel_list_content_all".equals(mode);
    }

    public boolean isTvMode() {
        return prefs.getBoolean("tv_mode", false);
    }

    public boolean isToolbarScrollDisabled() {
        return prefs.getBoolean("toolbar_scroll_disabled", false);
    }

    public boolean isVolumeGesture() {
        return prefs.getBoolean("volume_gesture", true);
    }

    /**
     * Only whether the key exists matters; its value is never read here.
     */
    public boolean isIconsMigrationNeeded() {
        return !prefs.contains("migration_icons_to_internal_stroage");
    }

    /**
     * Stores the ordinal under separate keys for favorites and the full list; getChannelsSortMode
     * reads it back by index.
     */
    public void setChannelsSortMode(ChannelsSortMode sortMode, boolean favorites) {
        prefs.edit()
            .putInt(favorites ? "favorites_channels_sort_mode" : "channels_sort_mode", sortMode.ordinal())
            .apply();
    }

    public void setChannelsViewMode(ChannelsViewMode mode) {
        prefs.edit().putInt("channels_view_mode", mode.ordinal()).apply();
    }

    public void setCheckWifiState(boolean b) {
        prefs.edit().putBoolean("check_wifi_state", b).apply();
    }

    /**
     * Uses two separate edits. The never-ask flag is only ever set to true here and never cleared.
     */
    public void setCastTranscodingEnabled(boolean mode, boolean neverAsk) {
        prefs.edit().putBoolean("cast_transcoding_enabled", mode).apply();
        if (neverAsk)
            prefs.edit().putBoolean("chromecast_transcoding_enabled_never_ask", true).apply();
    }

    public void setConfigurationPath(String dir) {
        prefs.edit().putString("configuration_path", dir).apply();
    }

    /**
     * A missing value reads as index 0, which is Number for both lists. Only an out-of-range index
     * falls back to Manual for favorites or Number otherwise; for example, a stored 9 with
     * favorites=true gives Manual.
     */
    public ChannelsSortMode getChannelsSortMode(boolean favorites) {
        final String key = favorites ? "favorites_channels_sort_mode" : "channels_sort_mode";
        final int sortModeIdx = prefs.getInt(key, 0);
        final ChannelsSortMode[] modes = ChannelsSortMode.values();
        return sortModeIdx >= 0 && sortModeIdx < modes.length
            ? modes[sortModeIdx]
            : (favorites ? ChannelsSortMode.Manual : ChannelsSortMode.Number);
    }

    public void setSteamingPlayer(String pkg) {
        prefs.edit()
            .putString("steaming_player", pkg)
            .apply();
    }

    /**
     * Returns directly when a valid ordinal is stored; the default of -1 means no ordinal yet and
     * triggers the migration below.
     */
    public ChannelsViewMode getChannelsViewMode() {
        final ChannelsViewMode[] modes = ChannelsViewMode.values();

        int mode = prefs.getInt("channels_view_mode", -1);
        if (mode >= 0 && mode < modes.length)
            return modes[mode];

        // Migrate the legacy list/grid flag
        ChannelsViewMode viewMode = prefs.getBoolean("list_view_mode", false)
            ? ChannelsViewMode.List : ChannelsViewMode.Grid;

        // Removing the legacy flag and storing the ordinal sends the next call down the fast path;
        // for example, list_view_mode=true becomes List, stored as ordinal 0.
        prefs.edit().remove("list_view_mode").apply();

        setChannelsViewMode(viewMode);
        return viewMode;
    }

    /**
     * Writes channel number and playlist id in one edit; getLastChannelNumber and
     * getLastPlaylistId read them back.
     */
    public void saveLastChannel(Channel channel) {
        prefs.edit()
            .putInt("last_channel_number", channel.getNumber())
            .putLong("last_playlist_id", channel.getPlaylistId())
            .apply();
    }

    /**
     * Uses the saved directory only if it still exists on disk; otherwise, or when nothing is
     * saved, returns the external storage root.
     */
    public String getConfigurationPath() {
        final String defaultConfigurationPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String configurationPath = prefs.getString("configuration_path", null);
        return configurationPath == null ? defaultConfigurationPath
            : (new File(configurationPath)).exists() ? configurationPath
            : defaultConfigurationPath;
    }

    /**
     * getStartPage restores this key through ChannelCategory.fromKey when the start page is not
     * one of its fixed choices.
     */
    public void setLastCategory(ChannelCategory lastCategory) {
        prefs.edit().putString("last_category", lastCategory.getKey()).apply();
    }

    /**
     * The stored value is the lowercase enum name, upper-cased to match. Any failure, such as an
     * unknown name, leaves BEST_FIT; for example, "best_fit" resolves to BEST_FIT.
     */
    public StreamSettings.AspectRatio getDefaultAspectRatio() {
        StreamSettings.AspectRatio ratio = StreamSettings.AspectRatio.BEST_FIT;
        try {
            ratio = StreamSettings.AspectRatio.valueOf(prefs.getString("default_aspect_ratio", ratio.name().toLowerCase()).toUpperCase());
        } catch (Exception e) {
        }
        return ratio;
    }

    /**
     * Stores the current time in milliseconds on failure and 0 to clear it.
     */
    public void setPlaybackFailedTime(boolean failed) {
        long playbackFailedTime = failed ? System.currentTimeMillis() : 0L;
        prefs.edit().putLong("playback_failed_time", playbackFailedTime).apply();
    }

    /**
     * Built once per instance and cached, giving "Mozilla/5.0 (Linux; Android <release>;
     * <manufacturer> <model> Build/<id>) <app label>/<version name>". "Linux" is used when the
     * os.name property is absent.
     */
    public String getUserAgent() {
        if (userAgent == null) {
            AppInfo info = new AppInfo(context);
            userAgent = String.format("Mozilla/5.0 (%1$s; Android %2$s; %3$s %4$s Build/%5$s) %6$s/%7$s",
                System.getProperty("os.name", "Linux"),
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.ID,
                info.getLabel(),
                info.getVersionName());
        }
        return userAgent;
    }

    public void setChannelsUrl(String url) {
        prefs.edit()
            .putString("channels_url", url)
            .apply();
    }

    /**
     * A missing value defaults to FULL. FULL and DECODING both become HARDWARE_PLUS, DISABLED
     * becomes SOFTWARE, and AUTOMATIC or an unrecognized key becomes AUTO.
     */
    public StreamSettings.DecoderMode getHardwareAccelerationMode() {
        HardwareAcceleration acceleration = HardwareAcceleration.fromKey(prefs.getString("hardware_acceleration",
            HardwareAcceleration.FULL.key));
        if (acceleration == null)
            return StreamSettings.DecoderMode.AUTO;
        switch (acceleration) {
            case AUTOMATIC:
                return StreamSettings.DecoderMode.AUTO;
            case DECODING:
                return StreamSettings.DecoderMode.HARDWARE_PLUS;
            case FULL:
                return StreamSettings.DecoderMode.HARDWARE_PLUS;
            case DISABLED:
                return StreamSettings.DecoderMode.SOFTWARE;
        }

        // Reached only if a constant is added without a case above.
        return StreamSettings.DecoderMode.AUTO;
    }

    /**
     * Mirrors saveLastChannel under the previous_* keys; getPreviousChannelNumber and
     * getPreviousPlaylistId read them back.
     */
    public void savePreviousChannel(int channelNumber, long playlistId) {
        prefs.edit()
            .putInt("previous_channel_number", channelNumber)
            .putLong("previous_playlist_id", playlistId)
            .apply();
    }

    public String getSteamingPlayer() {
        return prefs.getString("steaming_player", null);
    }

    public void setClockMode(ClockMode mode) {
        prefs.edit().putString("clock", mode.getKey()).apply();
    }

    /**
     * Defaults to DOWN_UP when unset, but returns null if the stored key matches no mode.
     */
    public DpadSwitchMode getDpadSwitchMode() {
        String dpad = prefs.getString("dpad_switch_channels", DpadSwitchMode.DOWN_UP.getKey());
        return DpadSwitchMode.fromKey(dpad);
    }

    public void setProxyUse(boolean proxyUse) {
        prefs.edit().putBoolean("proxy_use", proxyUse).apply();
    }

    /**
     * Raw setting, defaulting to FULL; returns null for an unrecognized stored key.
     */
    public HardwareAcceleration getHardwareAcceleration() {
        return HardwareAcceleration.fromKey(prefs.getString("hardware_acceleration",
            HardwareAcceleration.FULL.key));
    }

    public void setVideoPlayerBrightness(float brightness) {
        prefs.edit().putFloat("video_player_brightness", brightness).apply();
    }

    /**
     * Returns 0 when no channel has been saved.
     */
    public int getLastChannelNumber() {
        return prefs.getInt("last_channel_number", 0);
    }

    public boolean isCheckWifiState() {
        return prefs.getBoolean("check_wifi_state", true);
    }

    /**
     * Returns -1 when no playlist has been saved.
     */
    public long getLastPlaylistId() {
        return prefs.getLong("last_playlist_id", -1);
    }

    public boolean isShowChannelNumbers() {
        return prefs.getBoolean("show_channel_numbers", false);
    }

    /**
     * Never null, because BackgroundPlayType.fromKey falls back to DISABLED.
     */
    public BackgroundPlayType getBackgroundPlayType() {
        return BackgroundPlayType.fromKey(prefs.getString("background_play_type", BackgroundPlayType.DISABLED.getKey()));
    }

    /**
     * On the first call with no stored value, enables the proxy when /proc/net/igmp is absent and
     * saves that choice; later calls only read the stored flag.
     */
    public boolean isProxyUse() {
        boolean useForDeviceWithoutMulticast = true;
        if (!prefs.contains("proxy_use")) {
            useForDeviceWithoutMulticast = !new File("/proc/net/igmp").exists();
            prefs.edit().putBoolean("proxy_use", useForDeviceWithoutMulticast).apply();
        }
        return prefs.getBoolean("proxy_use", useForDeviceWithoutMulticast);
    }

    /**
     * The default comes from a string resource and must parse as a long. A non-numeric value falls
     * back to 6*60*60*1000 = 21,600,000, which is six hours if read as milliseconds.
     */
    public long getPlaylistUpdatePeriod() {
        final String defValue = context.getString(2131755371);
        String strPeriod = prefs.getString("playlist_update_period", defValue);

        try {
            return Long.parseLong(strPeriod);
        } catch (NumberFormatException e) {
            return 6 * 60 * 60 * 1000;
        }
    }

    public String getChannelsUrl() {
        return prefs.getString("channels_url", null);
    }

    public int getPreviousChannelNumber() {
        return prefs.getInt("previous_channel_number", 0);
    }

    public long getPreviousPlaylistId() {
        return prefs.getLong("previous_playlist_id", -1);
    }

    public String getProxyIpAddress() {
        return prefs.getString("proxy_ip_address", null);
    }

    public int getProxyPort() {
        return prefs.getInt("proxy_port", -1);
    }

    /**
     * Stored as an ordinal of java.net.Proxy.Type, with HTTP when unset.
     */
    public int getProxyType() {
        return prefs.getInt("proxy_type", Proxy.Type.HTTP.ordinal());
    }

    /**
     * Falls back to NO for an unset or unrecognized key, so it never returns null.
     */
    public ClockMode getClockMode() {
        String key = prefs.getString("clock", ClockMode.NO.getKey());
        ClockMode mode = ClockMode.fromKey(key);
        return mode != null ? mode : ClockMode.NO;
    }

    /**
     * The three fixed values map directly. Any other value restores the category saved by
     * setLastCategory, and falls back to all channels when none is stored or
     * ChannelCategory.fromKey rejects the saved key.
     */
    public ChannelCategory getStartPage() {
        final String value = prefs.getString("start_page", "all_channels");
        switch(value) {
            case "categories": return ChannelCategory.categories();
            case "favorites": return ChannelCategory.favorites();
            case "all_channels": return ChannelCategory.allChannels();
            default: break;
        }
        ChannelCategory category = ChannelCategory.fromKey(prefs.getString("last_category", null));
        return category != null ? category : ChannelCategory.allChannels();
    }

    /**
     * Returns the stored user_agent string or the generated one. getUserAgent runs even when an
     * override exists, which also fills its cache.
     */
    public String getUserAgentOverride() {
        return prefs.getString("user_agent", getUserAgent());
    }

    /**
     * Returns -1.0f when no brightness has been saved.
     */
    public float getVideoPlayerBrightness() {
        return prefs.getFloat("video_player_brightness", -1.0f);
    }

    /**
     * Stored in seconds and converted to milliseconds, so the default of 4 gives 4000.
     */
    public long getVideoPlayerUiTimeout() {
        return prefs.getInt("video_player_ui_timeout", 4) * 1000;
    }

    /**
     * Returns Landscape when unset or when the stored key matches no orientation.
     */
    public ScreenOrientation getVideoScreenOrientation() {
        String orientation = prefs.getString("video_screen_orientation"
            , ScreenOrientation.Landscape.getKey());

        ScreenOrientation result = ScreenOrientation.fromKey(orientation);
        return result != null ? result : ScreenOrientation.Landscape;
    }

}
