/*
 * Immutable description of a catchup request: import type, archive days, URL template, source
 * playlist URL, the program being watched, and two times. positionTime is where playback should
 * start and nowTime is the clock when the options were made; equal values mean the live position.
 * withTimes produces a shifted copy, while toJson/fromJson and toBundle store the same fields
 * under the same keys.
 */
package ru.bellevio.android.iptv.common.catchup;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import epg.core.model.program.ProgramInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.logging.AppLogger;

public class CatchupOptions {

    public static final int NONE = 0;
    private static final String logTag = CatchupOptions.class.getSimpleName();
    private final ImportMode type;
    private final int days;
    private final String template;
    private final String playlistUrl;
    private final ProgramInfo program;
    private final long positionTime;
    private final long nowTime;

    /**
     * Note the argument order: nowTime comes before positionTime.
     */
    public CatchupOptions(ImportMode type, int days, String template, String playlistUrl,
                          long nowTime, long positionTime, @NonNull ProgramInfo program) {
        this.type = type;
        this.days = days;
        this.playlistUrl = playlistUrl;
        this.template = template;
        this.nowTime = nowTime;
        this.positionTime = positionTime;
        this.program = program;
    }

    /**
     * Two null options are equivalent. Otherwise the playlist URL and program must match, and both
     * options must be at the live position or both at the same position. Example: (pos 100, now
     * 100) and (pos 200, now 200) are equivalent, and so are (pos 100, now 150) and (pos 100, now
     * 300), since only the position is compared.
     */
    public static boolean isEquivalent(CatchupOptions a, CatchupOptions b) {
        if (a == null)
            return b == null;
        if (b == null)
            return false;
        if ((a.playlistUrl == null ? b.playlistUrl == null : a.playlistUrl.equals(b.playlistUrl))
                && a.program.equals(b.program)) {
            final boolean aPositionNow = a.isPositionNow();
            final boolean bPositionNow = b.isPositionNow();
            if (aPositionNow == bPositionNow)
                return aPositionNow || a.positionTime == b.positionTime;
        }
        return false;
    }

    /**
     * A missing or wrongly typed required key is logged and gives null. Template and playlist URL
     * are optional, and absent keys give null. The program is rebuilt from the start, end, title
     * and id that putProgramJson writes.
     */
    public static CatchupOptions fromJson(JSONObject json) {
        if (json == null)
            return null;

        try {
            return new CatchupOptions(
                    ImportMode.fromId(json.getInt("catchupType")),
                    json.getInt("catchupDays"),
                    json.optString("catchupTemplate", null),
                    json.optString("catchupPlaylistUrl", null),
                    json.getLong("catchupNow"),
                    json.getLong("catchupPosition"),
                    new ProgramInfo(
                            json.getLong("catchupStart"),
                            json.getLong("catchupEnd"),
                            json.getString("catchupTitle"),
                            json.getLong("catchupProgramId")));
        } catch (JSONException e) {
            AppLogger.getInstance().logError(logTag, "Error parsing json", e);
            return null;
        }
    }

    private void putProgramJson(JSONObject json) throws JSONException {
        json.put("catchupStart", program.getStartTime());
        json.put("catchupEnd", program.getEndTime());
        json.put("catchupTitle", program.getTitle());
        json.put("catchupProgramId", program.getProgramId());
    }

    public int getDays() {
        return days;
    }

    public String getTemplate() {
        return template;
    }

    public ImportMode getType() {
        return type;
    }

    public ImportMode getImportMode() {
        return type;
    }

    public boolean isFlussonic() {
        return type == ImportMode.FLUSSONIC;
    }

    /**
     * Options not tied to a playlist (a stream opened on its own) have no next channel to go on to.
     */
    public boolean isStandalone() {
        return playlistUrl == null;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public long getPositionTime() {
        return positionTime;
    }

    public ProgramInfo getProgram() {
        return program;
    }

    public boolean isFlussonicArchive() {
        // Example: a Flussonic program ending at 13:00 counts as archive for options made at
        // 13:05, but not for options made at 12:50.
        return type == ImportMode.FLUSSONIC && nowTime > program.getEndTime();
    }

    public boolean isPositionNow() {
        // Equality is exact, so any shift applied through withTimes with different values moves
        // the options off the live position.
        return nowTime == positionTime;
    }

    /**
     * Type, days, template, playlist URL and program are kept; only the two times change.
     */
    public CatchupOptions withTimes(long positionTime, long nowTime) {
        return new CatchupOptions(type, days, template, playlistUrl, nowTime, positionTime, program);
    }

    /**
     * Writes into the given bundle and returns it, using the same key names as the JSON form.
     */
    public Bundle toBundle(Bundle bundle) {
        bundle.putInt("catchupType", type.getId());
        bundle.putInt("catchupDays", days);
        bundle.putString("catchupPlaylistUrl", playlistUrl);
        bundle.putString("catchupTemplate", template);
        bundle.putLong("catchupNow", nowTime);
        bundle.putLong("catchupPosition", positionTime);
        bundle.putLong("catchupStart", program.getStartTime());
        bundle.putLong("catchupEnd", program.getEndTime());
        bundle.putString("catchupTitle", program.getTitle());
        bundle.putLong("catchupProgramId", program.getProgramId());
        return bundle;
    }

    /**
     * Logs and returns null if a value cannot be written.
     */
    public JSONObject toJson() {
        try {
            final JSONObject result = new JSONObject();
            result.put("catchupType", type.getId());
            result.put("catchupDays", days);
            result.put("catchupPlaylistUrl", playlistUrl);
            result.put("catchupTemplate", template);
            result.put("catchupNow", nowTime);
            result.put("catchupPosition", positionTime);
            putProgramJson(result);
            return result;
        } catch (JSONException e) {
            AppLogger.getInstance().logError(logTag, "Error creating json", e);
            return null;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CatchupOptions{");
        sb.append("_catchupType=").append(type);
        sb.append(", _catchupDays=").append(days);
        sb.append(", _playlistUrl='").append(playlistUrl).append('\'');
        sb.append(", _catchupTemplate='").append(template).append('\'');
        sb.append(", _program=").append(program);
        // Times are shown as java.util.Date strings in the default time zone.
        sb.append(", _positionTime=").append(new Date(positionTime).toString());
        sb.append(", _nowTime=").append(new Date(nowTime).toString());
        sb.append('}');
        return sb.toString();
    }
}
