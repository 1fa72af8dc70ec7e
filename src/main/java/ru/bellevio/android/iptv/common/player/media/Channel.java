/*
 * Holds one playlist channel as fixed playlist fields plus a changeable catch-up position, and
 * turns it into the address the player opens. getUrl(boolean) returns the stored stream address
 * for live playback. When catchupOptions point away from the live edge, it builds an archive
 * address from the catch-up type, through fillTemplate, flussonicUrl, xtreamUrl or a utc/lutc
 * query. writeTo and fromIntent carry every field across Intent extras under one key prefix, and
 * fromIntent falls back to temporary when no channel was written. Identity (isSame, equals,
 * hashCode) rests on id, playlistId and playlistUrl only, so copies that differ in catch-up
 * position or settings compare equal.
 */
package ru.bellevio.android.iptv.common.player.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import tvg.lib.model.program.TvgChannel;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.category.ChannelCategory;

/**
 * One channel of a playlist as the player needs it: address, names, EPG ids, request headers,
 * parental flag and its StreamSettings. It travels between screens as Intent extras. The TV guide
 * looks its programmes up by it.
 */
public class Channel implements TvgChannel {

    /**
     * Prefix of every extra key that writeTo writes and fromIntent reads, so the two key lists
     * must stay in step; a key renamed on one side only silently falls back to its default on
     * reading.
     */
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
    // Catch-up of this channel as the playlist gives it, and the archive position now playing.
    private final CatchupInfo catchup;
    /**
     * The only non-final field: setCatchupOptions changes it in place, while withCatchupOptions
     * leaves this channel as it is and returns a new one.
     */
    private CatchupOptions catchupOptions;

    public Channel(long playlistId, long id, String url, String playlistUrl, String category,
                   boolean favorites, String name, int number, int position, String tvgId,
                   String tvgName, int tvgShift, String logo, String userAgent, String referer,
                   boolean parentalLocked, StreamSettings settings, CatchupInfo catchup,
                   CatchupOptions catchupOptions) {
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
        this.catchup = catchup;
        this.catchupOptions = catchupOptions;
    }

    /** A channel that is in no playlist, e.g. a stream address another app asked to play. */
    static Channel temporary(Uri uri, @Nullable String title) {
        // The name falls back from the given title to the last path segment, then to the whole
        // address, so an address with no path still gets a non-null name.
        String name = title != null ? title
                : uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        // These are the same defaults fromIntent uses for missing extras: AUTO decoders (value 0),
        // BEST_FIT, scale 100, -1 for the stream's default audio and -1 for no subtitles.
        StreamSettings settings = new StreamSettings(StreamSettings.DecoderMode.AUTO,
                StreamSettings.DecoderMode.AUTO, StreamSettings.AspectRatio.BEST_FIT, 100, -1, -1);
        // Ids of -1 make isTemporary true; playlistUrl is set to the address, so getKey still
        // returns a non-null key.
        return new Channel(-1, -1, uri.toString(), uri.toString(), null, false, name, 0, -1,
                null, null, 0, null, null, null, false, settings, null, null);
    }

    /**
     * Gives the copy its own StreamSettings, so changing its decoder, aspect or tracks leaves this
     * channel untouched; the catch-up options object itself stays shared.
     */
    Channel copy() {
        return withSettings(settings.copy(), catchupOptions);
    }

    /**
     * Every other field, including the catch-up info, is passed on by reference.
     */
    private Channel withSettings(StreamSettings settings, CatchupOptions options) {
        return new Channel(playlistId, id, url, playlistUrl, category, favorites, name, number,
                position, tvgId, tvgName, tvgShift, logo, userAgent, referer, parentalLocked,
                settings, catchup, options);
    }

    /** A copy that plays the archive at options; null options play live. */
    public Channel withCatchupOptions(@Nullable CatchupOptions options) {
        // Passes the same StreamSettings instance, so a setting changed on the result also changes
        // on this channel.
        return withSettings(settings, options);
    }

    public Channel withCatchup(@Nullable CatchupOptions options) {
        return withCatchupOptions(options);
    }

    public void setCatchupOptions(@Nullable CatchupOptions options) {
        this.catchupOptions = options;
    }

    @Nullable
    public CatchupOptions getCatchupOptions() {
        return catchupOptions;
    }

    @Nullable
    public CatchupInfo getCatchupSettings() {
        return catchup;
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

    /** The key of the channel list page the channel was picked from (ChannelCategory.of). */
    public String getCategoryKey() {
        return ChannelCategory.create(category, favorites).getKey();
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
        // Both temporary and fromIntent without an id extra give -1, so both count as temporary.
        return id < 0;
    }

    public StreamSettings getStreamSettings() {
        return settings;
    }

    /** The protocol of the stream address (http, udp, rtmp ...); null for a bare path. */
    public String getStreamFormat() {
        return Uri.parse(url).getScheme();
    }

    public StreamSettings getStreamOptions() {
        return settings;
    }

    public StreamSettings getOptions() {
        return settings;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The address to open: the stream itself, or with catch-up options away from the live edge
     * the archive address their type builds. A cast receiver gets HLS where the server offers both.
     */
    public String getUrl(boolean castConnected) {
        // Read once into a local, so the checks and the address built below all see one value.
        CatchupOptions options = catchupOptions;
        // No options, options at the live edge, or no address at all: the stored address is played
        // as it is.
        if (options == null || options.isPositionNow() || url == null) {
            return url;
        }
        // All times from here on are whole seconds since the epoch, cut down from ms.
        long start = options.getPositionTime() / 1000;
        long now = System.currentTimeMillis() / 1000;
        // end is the programme end, but never earlier than start.
        long end = Math.max(start, options.getProgram().getEndTime() / 1000);
        // Runs from start to the programme end or to now, whichever comes first, with at least 60
        // s; e.g. start 1000, end 4600 and now 3000 give 2000, while now 1030 gives 60.
        long duration = Math.max(60, Math.min(end, now) - start);
        ImportMode type = options.getType();
        String template = options.getTemplate();
        // DEFAULT replaces the address with the filled template, and APPEND adds it after the
        // address; without a template, both fall through to the utc/lutc query at the end, which
        // uses '&' when the address already has a query.
        if (type == ImportMode.DEFAULT && template != null) {
            return fillTemplate(template, start, end, now, duration);
        } else if (type == ImportMode.APPEND && template != null) {
            return url + fillTemplate(template, start, end, now, duration);
        } else if (type == ImportMode.FLUSSONIC) {
            return flussonicUrl(start, duration, castConnected);
        } else if (type == ImportMode.XTREAM_CODES) {
            return xtreamUrl(start, duration, castConnected);
        }
        // SHIFT, and a template type that came without a template
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "utc=" + start + "&lutc=" + now;
    }

    private static String fillTemplate(String template, long start, long end, long now,
                                       long duration) {
        // One formatter is reused for every date field; with no zone set, it formats in the
        // device's default time zone.
        SimpleDateFormat part = new SimpleDateFormat("", Locale.US);
        Date date = new Date(start * 1000);
        // Each ${...} form is replaced before its {...} form, because {start} is part of ${start};
        // in the other order ${start} would leave a stray $ before the number. Offset is now minus
        // start, e.g. 2000 for start 1000 and now 3000.
        String result = template
                .replace("${start}", String.valueOf(start)).replace("{utc}", String.valueOf(start))
                .replace("${timestamp}", String.valueOf(start)).replace("{start}", String.valueOf(start))
                .replace("${end}", String.valueOf(end)).replace("{utcend}", String.valueOf(end))
                .replace("{end}", String.valueOf(end))
                .replace("${now}", String.valueOf(now)).replace("{lutc}", String.valueOf(now))
                .replace("${duration}", String.valueOf(duration)).replace("{duration}", String.valueOf(duration))
                .replace("${offset}", String.valueOf(now - start)).replace("{offset}", String.valueOf(now - start));
        // Date parts of start go in after the numeric fields; replacement is case-sensitive, so
        // {m} (month) and {M} (minute) don't clash.
        String[][] fields = {{"{Y}", "yyyy"}, {"{m}", "MM"}, {"{d}", "dd"}, {"{H}", "HH"}, {"{M}", "mm"}, {"{S}", "ss"}};
        for (String[] field : fields) {
            part.applyPattern(field[1]);
            result = result.replace(field[0], part.format(date));
        }
        return result;
    }

    // http://host/stream/index.m3u8 -> .../stream/index-START-DURATION.m3u8;
    // http://host/stream/mpegts -> .../stream/timeshift_abs-START.ts
    private String flussonicUrl(long start, long duration, boolean hls) {
        Uri uri = Uri.parse(url);
        // A null path counts as empty, which leaves both dir and file empty.
        String path = uri.getPath() == null ? "" : uri.getPath();
        int slash = path.lastIndexOf('/');
        String dir = slash < 0 ? "" : path.substring(0, slash);
        String file = slash < 0 ? path : path.substring(slash + 1);
        String archive;
        // The archive keeps the playlist's own file name, e.g. index.m3u8 with start 1000 and
        // duration 2000 becomes index-1000-2000.m3u8.
        if (file.endsWith(".m3u8")) {
            archive = file.substring(0, file.length() - 5) + '-' + start + '-' + duration + ".m3u8";
        } else if (hls) {
            archive = "index-" + start + '-' + duration + ".m3u8";
        } else {
            archive = "timeshift_abs-" + start + ".ts";
        }
        // An .m3u8 or mpegts file is replaced inside its directory, while any other last segment
        // is kept and the archive goes under it, e.g. /stream/live with hls becomes
        // /stream/live/index-1000-2000.m3u8.
        String base = file.endsWith(".m3u8") || file.equals("mpegts") ? dir : path;
        // buildUpon keeps scheme, authority and query; only the path changes.
        return uri.buildUpon().path(base + '/' + archive).build().toString();
    }

    // http://host/[live/]user/pass/ID.ext -> http://host/timeshift/user/pass/MINUTES/yyyy-MM-dd:HH-mm/ID.ext
    private String xtreamUrl(long start, long duration, boolean hls) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        int n = segments.size();
        // With fewer than three path segments there is no user, password and id to place, so the
        // live address is returned unchanged.
        if (n < 3) {
            return url;
        }
        String id = segments.get(n - 1);
        int dot = id.lastIndexOf('.');
        String stream = dot < 0 ? id : id.substring(0, dot);
        // When hls is set the extension is always .m3u8; otherwise the original one is kept, or
        // .ts when the id has none.
        String ext = hls ? ".m3u8" : dot < 0 ? ".ts" : id.substring(dot);
        // Formatted in the device's default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(start * 1000));
        // The whole path is replaced, so a leading live segment is dropped. Minutes round the
        // duration up, e.g. 2000 s gives (2000+59)/60 = 34. appendEncodedPath leaves the colon in
        // the time unescaped.
        return uri.buildUpon().path("timeshift").appendPath(segments.get(n - 3))
                .appendPath(segments.get(n - 2)).appendPath(String.valueOf((duration + 59) / 60))
                .appendEncodedPath(time).appendPath(stream + ext).build().toString();
    }

    public String getUri(boolean castConnected) {
        return getUrl(castConnected);
    }

    public String getPlaybackUrl(boolean castConnected) {
        return getUrl(castConnected);
    }

    /** The same channel of the same playlist. */
    public boolean isSame(@Nullable Channel other) {
        // Catch-up options, settings and names play no part, so the live channel and an archive
        // copy of it count as the same.
        return other != null && id == other.id && playlistId == other.playlistId
                && Objects.equals(playlistUrl, other.playlistUrl);
    }

    // Guide data is kept per channel, so equal channels share it.
    @Override
    public boolean equals(Object o) {
        return o instanceof Channel && isSame((Channel) o);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields isSame compares, which keeps equals and hashCode consistent.
        return Objects.hash(id, playlistId, playlistUrl);
    }

    public boolean isSameChannel(@Nullable Channel other) {
        return isSame(other);
    }

    /** Same programme guide: the EPG lookup uses these ids. */
    public boolean hasSameTvg(@Nullable Channel other) {
        // Unlike isSame, this ignores id and playlistUrl, so two entries of one playlist with
        // equal names and guide ids share one guide; a different tvgShift counts as a different
        // guide.
        return other != null && playlistId == other.playlistId && tvgShift == other.tvgShift
                && Objects.equals(tvgId, other.tvgId) && Objects.equals(tvgName, other.tvgName)
                && Objects.equals(name, other.name);
    }

    public void writeTo(Intent intent) {
        // Settings are written as the numbers getValue gives, and fromIntent maps them back with
        // fromValue; an unknown number comes back as AUTO or BEST_FIT.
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
        // Catch-up extras are written only when the playlist gave catch-up info; without them,
        // fromIntent reads catchupType as -1.
        if (catchup != null) {
            intent.putExtra(EXTRA + "catchupType", catchup.getType().getCode())
                    .putExtra(EXTRA + "catchupTemplate", catchup.getTemplate())
                    .putExtra(EXTRA + "catchupDays", catchup.getDays());
        }
        // The options travel as JSON text and are rebuilt by CatchupOptions.fromJson on the
        // reading side.
        JSONObject options = catchupOptions == null ? null : catchupOptions.toJson();
        if (options != null) {
            intent.putExtra(EXTRA + "catchupOptions", options.toString());
        }
    }

    /**
     * The channel written by writeTo; an intent without it but with a data Uri gives a temporary
     * channel for that address; otherwise null.
     */
    @Nullable
    public static Channel fromIntent(Intent intent, Context context) {
        // An intent without the url extra was not written by writeTo; its data Uri and EXTRA_TITLE
        // then make a temporary channel, and with no data it yields null.
        if (!intent.hasExtra(EXTRA + "url")) {
            Uri data = intent.getData();
            return data == null ? null : temporary(data, intent.getStringExtra(Intent.EXTRA_TITLE));
        }
        // Missing extras fall back to the defaults temporary uses.
        StreamSettings settings = new StreamSettings(
                StreamSettings.DecoderMode.fromValue(intent.getIntExtra(EXTRA + "codec", 0)),
                StreamSettings.DecoderMode.fromValue(intent.getIntExtra(EXTRA + "chromecastCodec", 0)),
                StreamSettings.AspectRatio.fromValue(intent.getIntExtra(EXTRA + "aspectRatio", 0)),
                intent.getIntExtra(EXTRA + "scale", 100),
                intent.getIntExtra(EXTRA + "audioTrack", -1),
                intent.getIntExtra(EXTRA + "subtitleTrack", -1));
        // Catch-up info is rebuilt only when ImportMode.fromId returns a type for the stored code;
        // a null type means no catch-up.
        ImportMode type = ImportMode.fromId(intent.getIntExtra(EXTRA + "catchupType", -1));
        CatchupInfo catchup = type == null ? null : new CatchupInfo(type,
                intent.getStringExtra(EXTRA + "catchupTemplate"),
                intent.getIntExtra(EXTRA + "catchupDays", -1));
        CatchupOptions options = null;
        String json = intent.getStringExtra(EXTRA + "catchupOptions");
        if (json != null) {
            try {
                options = CatchupOptions.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                // written by writeTo, so only a foreign extra lands here: play live
            }
        }
        // Missing ids read as -1, which makes the channel temporary.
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
                settings, catchup, options);
    }

    @Override
    public String toString() {
        // Only number, name, address and the two ids, which is enough to tell channels apart in
        // logs.
        return "Channel{" + number + " '" + name + "' " + url + ", playlist=" + playlistId
                + ", id=" + id + '}';
    }
}
