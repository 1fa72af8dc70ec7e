package ru.bellevio.android.iptv.common.player.routing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

/** Addresses the player's engines can't open are handed to whichever app handles them. */
public final class PlayerErrors {

    // What VLC, MediaPlayer and the local proxy open.
    private static final List<String> PLAYABLE = Arrays.asList("http", "https", "udp", "rtp",
            "rtsp", "rtmp", "rtmps", "mms", "mmsh", "file", "content", "android.resource");

    private PlayerErrors() {
    }

    /** True for an address with a scheme the player doesn't play itself. */
    public static boolean canHandle(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null && !PLAYABLE.contains(scheme.toLowerCase(Locale.ROOT));
    }

    /** False when no app opens the address. */
    public static boolean open(Activity activity, PlaybackItem item) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, item.getUri()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
