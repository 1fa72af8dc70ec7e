package ru.bellevio.android.iptv.common.player.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Objects;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import ru.bellevio.android.iptv.common.util.AppPreferences;

/** One playable stream: the address to open and the channel it belongs to. */
public class PlaybackItem {

    private static final String EXTRA_POSITION = "playback.position";

    private final Uri uri;
    private final Channel channel;
    // Where to start, in ms; null = the stream's own start (live edge).
    private Long position;

    public PlaybackItem(Uri uri, Channel channel) {
        this.uri = uri;
        this.channel = channel;
    }

    public Uri getUri() {
        return uri;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setStartPosition(long position) {
        this.position = position;
    }

    @Nullable
    public Long getPosition() {
        return position;
    }

    /** The same stream of the same channel. */
    public boolean matches(@Nullable PlaybackItem other) {
        return other != null && Objects.equals(uri, other.uri) && channel.isSame(other.channel);
    }

    public boolean isSameItem(@Nullable PlaybackItem other) {
        return matches(other);
    }

    public boolean isSame(@Nullable PlaybackItem other) {
        return matches(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlaybackItem && matches((PlaybackItem) o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, channel.getId(), channel.getPlaylistId());
    }

    /**
     * The channel's decoder for the current cast state. AUTO on this device means the decoder
     * chosen in the preferences.
     */
    public StreamSettings.DecoderMode resolveDecoderMode(Context context) {
        boolean cast = isCasting(context);
        StreamSettings.DecoderMode mode = channel.getStreamSettings().getDecoderMode(cast);
        if (mode == StreamSettings.DecoderMode.AUTO && !cast) {
            mode = AppPreferences.getInstance(context).getHardwareAccelerationMode();
        }
        return mode;
    }

    private static boolean isCasting(Context context) {
        try {
            CastSession session = CastContext.getSharedInstance(context).getSessionManager()
                    .getCurrentCastSession();
            return session != null && session.isConnected();
        } catch (RuntimeException e) {
            // No Cast framework on this device.
            return false;
        }
    }

    /** Puts the stream into intent: the address as its data, the channel as extras. */
    public void writeTo(Intent intent) {
        intent.setData(uri);
        channel.writeTo(intent);
        if (position != null) {
            intent.putExtra(EXTRA_POSITION, position.longValue());
        } else {
            intent.removeExtra(EXTRA_POSITION);
        }
    }

    /** Null when the intent carries no stream address. */
    @Nullable
    public static PlaybackItem fromIntent(Intent intent, Context context) {
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        Channel channel = Channel.fromIntent(intent, context);
        if (channel == null) {
            return null;
        }
        PlaybackItem item = new PlaybackItem(uri, channel);
        if (intent.hasExtra(EXTRA_POSITION)) {
            item.setStartPosition(intent.getLongExtra(EXTRA_POSITION, 0));
        }
        return item;
    }

    PlaybackItem copy() {
        PlaybackItem item = new PlaybackItem(uri, channel.copy());
        item.position = position;
        return item;
    }

    @Override
    public String toString() {
        return "PlaybackItem{" + uri + ", " + channel + ", position=" + position + '}';
    }
}
