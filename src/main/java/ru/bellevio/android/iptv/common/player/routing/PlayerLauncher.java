package ru.bellevio.android.iptv.common.player.routing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.util.AppPreferences;

/** Opens an item in the chosen player: an external app, or the app's own player screen. */
public final class PlayerLauncher {

    public static final PlayerLauncher INSTANCE = new PlayerLauncher();

    private PlayerLauncher() {
    }

    /**
     * True when the item was handed on. From inside the player screen with the internal player
     * chosen it returns false: the caller plays the item itself.
     */
    public static boolean launch(Activity activity, PlaybackItem item) {
        AppPreferences prefs = AppPreferences.getInstance(activity);
        String external = prefs.getSteamingPlayer();
        if (!prefs.isInternalPlayer() && !TextUtils.isEmpty(external)) {
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(item.getUri(), "video/*")
                    .setPackage(external)
                    .putExtra(Intent.EXTRA_TITLE, item.getChannel().getName());
            try {
                activity.startActivity(view);
                return true;
            } catch (ActivityNotFoundException e) {
                // the chosen app is gone: play it here
            }
        }
        Class<?> player = IptvApplication.fromActivity(activity).getPlayerActivityClass();
        if (player.isInstance(activity)) {
            return false;
        }
        Intent intent = new Intent(activity, player);
        item.writeTo(intent);
        intent.putExtra("playOnStart", true);
        activity.startActivity(intent);
        return true;
    }
}
