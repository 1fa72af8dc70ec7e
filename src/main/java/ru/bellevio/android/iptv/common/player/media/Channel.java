package ru.bellevio.android.iptv.common.player.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * One channel of a playlist as the player needs it: address, names, EPG ids, request headers,
 * parental flag and its StreamSettings. It travels between screens as Intent extras.
 */
public class Channel {

    private static final String EXTRA = "channel.";

    private final long playlistId;
    private final long id;
    private final String url;
    // The address as stored in the playlist; video_preferences rows are keyed by it.
    private final String playlistUrl;
    private final String category;
    private final boolean favorites;
    private final String name;
    private final int number;
    private final int position;
    private final String tvgId;
    private final String tvgName;
    private final int tvgShift;
    private final String logo;
    private final String userAgent;
    private final String referer;
    private final boolean parentalLocked;
    private final StreamSettings settings;

    public Channel(long playlistId, long id, String url, String playlistUrl, String category,
                   boolean favorites, String name, int number, int position, String tvgId,
                   String tvgName, int tvgShift, String logo, String userAgent, String referer,
                   boolean parentalLocked, StreamSettings settings) {
        this.playlistId = playlistId;
        this.id = id;
        this.url = url;
        this.playlistUrl = playlistUrl;
        this.category = category;
        this.favorites = favorites;
        this.name = name;
        this.number = number;
        this.position = position;
        this.tvgId = tvgId;
        this.tvgName = tvgName;
        this.tvgShift = tvgShift;
        this.logo = logo;
        this.userAgent = userAgent;
        this.referer = referer;
        this.parentalLocked = parentalLocked;
        this.settings = settings;
    }

    /** A channel that is in no playlist, e.g. a stream address another app asked to play. */
    static Channel temporary(Uri uri, @Nullable String title) {
        String name = title != null ? title
                : uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        StreamSettings settings = new StreamSettings(StreamSettings.DecoderMode.AUTO,
                StreamSettings.DecoderMode.AUTO, StreamSettings.AspectRatio.BEST_FIT, 100, -1, -1);
        return new Channel(-1, -1, uri.toString(), uri.toString(), null, false, name, 0, -1,
                null, null, 0, null, null, null, false, settings);
    }

    Channel copy() {
        return new Channel(playlistId, id, url, playlistUrl, category, favorites, name, number,
                position, tvgId, tvgName, tvgShift, logo, userAgent, referer, parentalLocked,
                settings.copy());
    }

    public long getId() {
        return id;
    }

    /** The key of this channel's row in video_preferences. */
    public String getKey() {
        return playlistUrl;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    /** Row of the channel in the list it was picked from. */
    public int getPosition() {
        return position;
    }

    /** Category name of the list the channel was picked from; null for all channels. */
    public String getCategory() {
        return category;
    }

    public String getCategoryName() {
        return category;
    }

    public String getGroup() {
        return category;
    }

    public boolean isFavorites() {
        return favorites;
    }

    public String getLogo() {
        return logo;
    }

    public String getIconUrl() {
        return logo;
    }

    public String getTvgId() {
        return tvgId;
    }

    public String getTvgName() {
        return tvgName;
    }

    public int getTvgShift() {
        return tvgShift;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public boolean isProtected() {
        return parentalLocked;
    }

    /** Not stored in the database, so its settings are not saved either. */
    public boolean isTemporary() {
        return id < 0;
    }

    public StreamSettings getStreamSettings() {
        return settings;
    }

    public StreamSettings getOptions() {
        return settings;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl(boolean castConnected) {
        return url;
    }

    public String getUri(boolean castConnected) {
        return getUrl(castConnected);
    }

    public String getPlaybackUrl(boolean castConnected) {
        return getUrl(castConnected);
    }

    /** The same channel of the same playlist. */
    public boolean isSame(@Nullable Channel other) {
        return other != null && id == other.id && playlistId == other.playlistId
                && Objects.equals(playlistUrl, other.playlistUrl);
    }

    public boolean isSameChannel(@Nullable Channel other) {
        return isSame(other);
    }

    /** Same programme guide: the EPG lookup uses these ids. */
    public boolean hasSameTvg(@Nullable Channel other) {
        return other != null && playlistId == other.playlistId && tvgShift == other.tvgShift
                && Objects.equals(tvgId, other.tvgId) && Objects.equals(tvgName, other.tvgName)
                && Objects.equals(name, other.name);
    }

    public void writeTo(Intent intent) {
        intent.putExtra(EXTRA + "playlistId", playlistId)
                .putExtra(EXTRA + "id", id)
                .putExtra(EXTRA + "url", url)
                .putExtra(EXTRA + "playlistUrl", playlistUrl)
                .putExtra(EXTRA + "category", category)
                .putExtra(EXTRA + "favorites", favorites)
                .putExtra(EXTRA + "name", name)
                .putExtra(EXTRA + "number", number)
                .putExtra(EXTRA + "position", position)
                .putExtra(EXTRA + "tvgId", tvgId)
                .putExtra(EXTRA + "tvgName", tvgName)
                .putExtra(EXTRA + "tvgShift", tvgShift)
                .putExtra(EXTRA + "logo", logo)
                .putExtra(EXTRA + "userAgent", userAgent)
                .putExtra(EXTRA + "referer", referer)
                .putExtra(EXTRA + "protected", parentalLocked)
                .putExtra(EXTRA + "codec", settings.getDecoderMode(false).getValue())
                .putExtra(EXTRA + "chromecastCodec", settings.getDecoderMode(true).getValue())
                .putExtra(EXTRA + "aspectRatio", settings.getAspectRatio().getValue())
                .putExtra(EXTRA + "scale", settings.getScale())
                .putExtra(EXTRA + "audioTrack", settings.getAudioTrack())
                .putExtra(EXTRA + "subtitleTrack", settings.getSubtitleTrack());
    }

    /**
     * The channel written by writeTo; an intent without it but with a data Uri gives a temporary
     * channel for that address; otherwise null.
     */
    @Nullable
    public static Channel fromIntent(Intent intent, Context context) {
        if (!intent.hasExtra(EXTRA + "url")) {
            Uri data = intent.getData();
            return data == null ? null : temporary(data, intent.getStringExtra(Intent.EXTRA_TITLE));
        }
        StreamSettings settings = new StreamSettings(
                StreamSettings.DecoderMode.fromValue(intent.getIntExtra(EXTRA + "codec", 0)),
                StreamSettings.DecoderMode.fromValue(intent.getIntExtra(EXTRA + "chromecastCodec", 0)),
                StreamSettings.AspectRatio.fromValue(intent.getIntExtra(EXTRA + "aspectRatio", 0)),
                intent.getIntExtra(EXTRA + "scale", 100),
                intent.getIntExtra(EXTRA + "audioTrack", -1),
                intent.getIntExtra(EXTRA + "subtitleTrack", -1));
        return new Channel(intent.getLongExtra(EXTRA + "playlistId", -1),
                intent.getLongExtra(EXTRA + "id", -1),
                intent.getStringExtra(EXTRA + "url"),
                intent.getStringExtra(EXTRA + "playlistUrl"),
                intent.getStringExtra(EXTRA + "category"),
                intent.getBooleanExtra(EXTRA + "favorites", false),
                intent.getStringExtra(EXTRA + "name"),
                intent.getIntExtra(EXTRA + "number", 0),
                intent.getIntExtra(EXTRA + "position", -1),
                intent.getStringExtra(EXTRA + "tvgId"),
                intent.getStringExtra(EXTRA + "tvgName"),
                intent.getIntExtra(EXTRA + "tvgShift", 0),
                intent.getStringExtra(EXTRA + "logo"),
                intent.getStringExtra(EXTRA + "userAgent"),
                intent.getStringExtra(EXTRA + "referer"),
                intent.getBooleanExtra(EXTRA + "protected", false),
                settings);
    }

    @Override
    public String toString() {
        return "Channel{" + number + " '" + name + "' " + url + ", playlist=" + playlistId
                + ", id=" + id + '}';
    }
}
