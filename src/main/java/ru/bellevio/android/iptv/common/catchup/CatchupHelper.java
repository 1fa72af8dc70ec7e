/*
 * Turns catchup settings from playlists, channels, intents and database cursors into CatchupInfo
 * values, and turns those into playable catchup or live stream items. resolveSettings merges
 * playlist and channel settings and settles AUTODETECT, and createOptions builds CatchupOptions
 * from the result. buildCatchupStream and buildDirectStream then derive the stream URI from the
 * channel. applyStartSeek uses up a pending start position once, either by rebuilding the catchup
 * stream or by setting a player start position. readFromIntent and writeToIntent share the same
 * three extra keys.
 */
package ru.bellevio.android.iptv.common.catchup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epg.core.model.program.ProgramInfo;
import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

public final class CatchupHelper {

    /**
     * Autodetect mode with no template and -1 days.
     */
    public static final CatchupInfo DEFAULT_SETTINGS = new CatchupInfo(ImportMode.AUTODETECT, null, -1);

    /**
     * Returns null when no usable settings resolve.
     */
    public static CatchupOptions createOptions(@NonNull Playlist playlist,
                                               @NonNull Channel channel,
                                               long positionTime, long nowTime, ProgramInfo program) {

        // resolveSettings returns null when no catchup applies, for example AUTODETECT on a
        // playlist URL that is not M3U plus. This method then returns null too, so callers must
        // handle a channel without catchup.
        final CatchupInfo settings = resolveSettings(playlist, channel.getCatchupSettings());
        return settings == null ? null : new CatchupOptions(settings.getType(), settings.getDays(),
                settings.getTemplate(), playlist.getUrl(), nowTime, positionTime, program);
    }

    public static Playlist.Builder parseCatchupParams(Playlist.Builder builder) {
        CatchupInfo settings = builder.getSource();
        if (settings == null) {
            return builder;
        }

        ImportMode catchupType = settings.getType();
        String catchupSource = settings.getTemplate();
        int catchupDays = settings.getDays();

        // Catchup attributes may be embedded in the name after "|catchup=", separated by spaces
        String name = builder.getName();
        // Attributes in the name are read only while the builder's source is still AUTODETECT; an
        // explicit type leaves the name untouched. Example: "News|catchup=v catchup-days=7|HD"
        // sets days to 7, passes "v" to ImportMode.fromString, and ends as "News|HD".
        if (name != null && settings.getType() == ImportMode.AUTODETECT) {
            String catchupTag = "|catchup=";
            int start = name.indexOf(catchupTag);
            if (start != -1) {
                // Skipping the leading "|" keeps "catchup=" as the first token; the next "|" ends
                // the attribute segment.
                String all = name.substring(start + 1);
                int end = all.indexOf('|');
                for (String s : (end == -1 ? all : all.substring(0, end)).split(" ")) {
                    int index = s.indexOf('=');
                    if (index == -1)
                        continue;
                    String key = s.substring(0, index).trim();
                    String value = s.substring(index + 1).trim();

                    // If ImportMode.fromString rejects the type, or the days are not an integer,
                    // the earlier value is kept; other keys are ignored.
                    if (key.equalsIgnoreCase("catchup"))
                        try { catchupType = ImportMode.fromString(value); } catch (Exception ignore) {}
                    else if (key.equalsIgnoreCase("catchup-source"))
                        catchupSource = value;
                    else if (key.equalsIgnoreCase("catchup-days"))
                        try { catchupDays = Integer.parseInt(value); } catch (NumberFormatException ignore) {}

                    // Every token that contains '=' is stripped with the "|" or space before it,
                    // even when its key was not recognized.
                    name = name.replace("|" + s, "").replace(" " + s, "");
                    // The name is written back after each token, so the builder holds the stripped
                    // name even when a later token fails to parse.
                    builder.setName(name);
                }
            }
        }

        // When the type is null, the builder keeps its original source object.
        if (catchupType != null) {
            builder.setSource(new CatchupInfo(catchupType, catchupSource, catchupDays));
        }

        return builder;
    }

    public static CatchupInfo readFromIntent(Intent intent, CatchupInfo base) {
        int catchupType = intent.getIntExtra("catchupSettings.type", -1);
        // -1 marks an intent without catchup extras, and base is then returned as is; days default
        // to -1 when only the type was written.
        return catchupType == -1 ? base : new CatchupInfo(ImportMode.fromId(catchupType),
                intent.getStringExtra("catchupSettings.template"),
                intent.getIntExtra("catchupSettings.days", -1));
    }

    public static PlaybackItem buildDirectStream(PlaybackItem item, boolean isLive) {
        Channel channel = item.getChannel();
        channel = channel.withCatchupOptions(null);
        return new PlaybackItem(Uri.parse(channel.getUri(isLive)), channel);
    }

    public static PlaybackItem buildCatchupStream(PlaybackItem item, CatchupOptions options, long offsetMs, boolean isLive) {
        // Example: a position of 12:00 plus a 30-minute offset gives 12:30; if now is 12:20 that
        // lies in the future, so the live stream is played instead.
        long startTime = options.getPositionTime() + offsetMs;
        long nowTime = System.currentTimeMillis();
        if (startTime > nowTime) {
            return buildDirectStream(item, isLive);
        }
        // Both times are replaced: the position becomes startTime and now becomes the current
        // clock. The options are therefore off the live position unless the two are equal.
        Channel channel = item.getChannel().withCatchupOptions(options.withTimes(startTime, nowTime));
        return new PlaybackItem(Uri.parse(channel.getUri(isLive)), channel);
    }

    @Nullable
    public static CatchupInfo resolveSettings(@NonNull Playlist playlist, @Nullable CatchupInfo channelInfo) {

        // CatchupInfo.merge combines playlist-level and channel-level settings; null means neither
        // gave any.
        final CatchupInfo settings = CatchupInfo.merge(playlist.getSource(), channelInfo);
        if (settings == null)
            return null;

        // AUTODETECT is settled by URL only. An M3U-plus playlist URL maps to XTREAM_CODES and
        // keeps the merged days; any other URL disables catchup.
        if (settings.getType() == ImportMode.AUTODETECT) {
            if (CommonUtils.isM3uPlusUrl(playlist.getUrl()))
                return new CatchupInfo(ImportMode.XTREAM_CODES, null, settings.getDays());
            return null;
        }

        return settings;
    }

    public static CatchupInfo loadFromCursor(Cursor cursor) {
        // Uses the same three columns as loadFromDatabaseCursor; fromCursor delegates here.
        return readSettings(cursor, "catchup_type", "catchup_template", "catchup_days");
    }

    public static CatchupInfo fromCursor(Cursor cursor) {
        return loadFromCursor(cursor);
    }

    private static CatchupInfo readSettings(Cursor cursor, String typeColumn, String templateColumn, String daysColumn) {
        try {
            // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which
            // the catch below turns into null. The same happens for a missing template or days
            // column.
            final int typeIndex = cursor.getColumnIndexOrThrow(typeColumn);
            if (cursor.isNull(typeIndex))
                return null;

            final ImportMode type = ImportMode.fromId(cursor.getInt(typeIndex));
            // An id that ImportMode.fromId does not know gives null, not a CatchupInfo without a
            // type.
            if (type == null)
                return null;
            return new CatchupInfo(type, cursor.getString(cursor.getColumnIndexOrThrow(templateColumn)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(daysColumn)));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static CatchupInfo loadFromDatabaseCursor(Cursor cursor) {
        return readSettings(cursor, "catchup_type", "catchup_template", "catchup_days");
    }

    public static boolean isCatchupSupported(PlaybackService service) {
        if (service == null)
            return false;
        // The cast assumes the current-program value is a ChannelCurrentProgram; the check reads
        // the options that program was started with.
        final ChannelCurrentProgram current = (ChannelCurrentProgram) PlaybackManager.getInstance().getCurrentProgram().getValue();
        // Catchup away from the live position is always supported; at the live position it also
        // needs a seekable player.
        return current != null
                && current.getStartingCatchupOptions() != null
                && (!current.getStartingCatchupOptions().isPositionNow() || service.getPlayer().isSeekable());
    }

    public static boolean isCatchupAvailable(PlaybackService service) {
        return isCatchupSupported(service);
    }

    public static PlaybackItem applyStartSeek(PlaybackItem item,
                                              PlayerStartParams startParams, boolean isLive) {
        CatchupOptions options = item.getChannel().getCatchupOptions();
        // -1 means no pending start position. With catchup options, the position in milliseconds
        // shifts the archive start in the URL, so the source is prepared again and played from 0.
        // Without options, the player seeks to the position itself.
        if (startParams != null && startParams.position != -1) {
            if (options != null) {
                item = buildCatchupStream(item, options, startParams.position, isLive);
                PlaybackService service = PlaybackServiceHolder.getService();
                if (service != null) {
                    service.prepareSource(item);
                }
                item.setStartPosition(0);
            } else {
                item.setStartPosition(startParams.position);
            }
            // Clearing the position makes the seek apply only once per PlayerStartParams.
            startParams.position = -1;
        } else if (options != null && !options.isPositionNow() && !options.isFlussonicArchive()) {
            // Archive playback off the live position starts at the beginning of the built stream,
            // except for a Flussonic program that has already ended.
            item.setStartPosition(0L);
        }
        return item;
    }

    public static void writeToIntent(Intent intent, CatchupInfo catchupInfo) {
        // The type must be non-null because its id is written; readFromIntent reads these same
        // keys.
        intent.putExtra("catchupSettings.type", catchupInfo.getType().getId());
        intent.putExtra("catchupSettings.template", catchupInfo.getTemplate());
        intent.putExtra("catchupSettings.days", catchupInfo.getDays());
    }
}
