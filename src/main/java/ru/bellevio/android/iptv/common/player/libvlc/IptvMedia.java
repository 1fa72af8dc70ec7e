/*
 * Builds a LibVLC Media for a playback item: the URI goes through the UDP proxy step, title, Cast
 * custom data and artwork are set as metadata, decoding follows the channel's decoder mode and
 * preferences, and Chromecast output options come from shared preferences. Equality uses the URI
 * and whether hardware decoding is on, so the same stream with a different decoder choice is a
 * different media.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLDecoder;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.images.ImageUrlResolver;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppUtils;

public class IptvMedia extends Media {

    /**
     * False only when acceleration resolved to DISABLED; equals and hashCode use it.
     */
    private boolean hwDecoderEnabled;

    public IptvMedia(LibVLC libVlc, Context context, PlaybackItem playbackItem) {
        super(libVlc, CommonUtils.applyUdpProxy(context, playbackItem.getUri()));

        Channel channel = playbackItem.getChannel();
        String name = AppUtils.getChannelTitle(context, channel);
        nativeSetMeta(Meta.Title, name);

        ChromecastService cast = ChromecastService.getInstance(context);

        // The custom data is stored as its toString text under the Setting meta key.
        Object customMediaData = cast.buildCustomData(playbackItem);
        nativeSetMeta(Meta.Setting, customMediaData.toString());

        String iconUrl = channel.getIconUrl();
        if (iconUrl != null) {
            try {
                // The resolved URL is URL-decoded before use; any failure is only logged, and the
                // media is built without artwork.
                nativeSetMeta(Meta.ArtworkURL, URLDecoder.decode(ImageUrlResolver.getInstance(context).resolve(iconUrl, 0)));
            } catch (Exception e) {
                Log.w("IptvMedia", "Can't set icon URL", e);
            }
        }

        // The decoder mode depends on whether a Cast device is connected at build time.
        StreamSettings.DecoderMode decoderMode = channel.getStreamSettings().getDecoderMode(cast.isConnected());

        // AUTO uses the user's preference, SOFTWARE forces DISABLED, HARDWARE_PLUS forces FULL,
        // and any other mode becomes AUTOMATIC.
        AppPreferences.HardwareAcceleration hwAcceleration = switch (decoderMode) {
            case AUTO -> AppPreferences.getInstance(context).getHardwareAcceleration();
            case SOFTWARE -> AppPreferences.HardwareAcceleration.DISABLED;
            case HARDWARE_PLUS -> AppPreferences.HardwareAcceleration.FULL;
            default -> AppPreferences.HardwareAcceleration.AUTOMATIC;
        };

        // AUTOMATIC and any value other than these three leave setHWDecoderEnabled uncalled, so
        // the Media keeps its own default.
        if (hwAcceleration == AppPreferences.HardwareAcceleration.DISABLED) {
            setHWDecoderEnabled(false, false);
        } else if (hwAcceleration == AppPreferences.HardwareAcceleration.FULL ||
                hwAcceleration == AppPreferences.HardwareAcceleration.DECODING) {
            setHWDecoderEnabled(true, true);
            if (hwAcceleration == AppPreferences.HardwareAcceleration.DECODING) {
                // DECODING keeps hardware decoding on but turns off direct rendering for both
                // mediacodec and omxil.
                addOption(":no-mediacodec-dr");
                addOption(":no-omxil-dr");
            }
        }

        //cast options
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Passthrough defaults to true, and quality defaults to the string "2", which is appended
        // as is.
        addOption(":sout-chromecast-audio-passthrough=" +
                preferences.getBoolean("casting_passthrough", true));

        addOption(":sout-chromecast-conversion-quality=" +
                preferences.getString("casting_quality", "2"));


        // AUTOMATIC counts as enabled here even though setHWDecoderEnabled was not called for it.
        this.hwDecoderEnabled = hwAcceleration != AppPreferences.HardwareAcceleration.DISABLED;
    }

    public boolean getHwDecoderEnabled() {
        return hwDecoderEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IptvMedia)) {
            return false;
        }

        Uri uri = getUri();

        IptvMedia other = (IptvMedia) o;
        return uri.equals(other.getUri()) && hwDecoderEnabled == other.hwDecoderEnabled;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a URI hash h gives h + 1 with hardware decoding on and h without
        // it.
        return getUri().hashCode() + (hwDecoderEnabled ? 1 : 0);
    }

    private void nativeSetMeta(int id, String value) { setMeta(id, value); }
}
