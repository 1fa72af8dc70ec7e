/*
 * Holds one catch-up setting that cannot be changed and merges a channel's setting over its
 * playlist's, field by field. Several getters expose each of the three fields under other names,
 * and equality covers all three fields.
 */
package lib.iptv.core.catchup;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Catch-up settings of a playlist or channel: type, URL template and archive depth in days.
 */
public class CatchupInfo {

    /**
     * May be null; merge then treats the channel as setting no type and keeps the playlist's.
     */
    private final ImportMode type;
    private final String template;
    private final int days;

    public CatchupInfo(ImportMode type, String template, int days) {
        this.type = type;
        this.template = template;
        this.days = days;
    }

    /**
     * Null when both are null. Otherwise each value the channel sets (a type other than
     * AUTODETECT, a non-empty template, days above 0) overrides the playlist's.
     */
    @Nullable
    public static CatchupInfo merge(@Nullable CatchupInfo playlist, @Nullable CatchupInfo channel) {
        // If only one side is present, that same object is returned, not a new one; if both are
        // null, the result is null.
        if (playlist == null || channel == null)
            return channel != null ? channel : playlist;
        // Example: playlist (DEFAULT, "a", 7) and channel (AUTODETECT, "", 3) give (DEFAULT, "a",
        // 3). The type and the empty template fall back to the playlist's, but the days do not.
        ImportMode type = channel.type != null && channel.type != ImportMode.AUTODETECT ? channel.type : playlist.type;
        String template = channel.template != null && !channel.template.isEmpty() ? channel.template : playlist.template;
        int days = channel.days > 0 ? channel.days : playlist.days;
        return new CatchupInfo(type, template, days);
    }

    public ImportMode getType() {
        return type;
    }

    /**
     * getMode and getImportMode return the same field as getType. Likewise getPattern and
     * getAppendText return the template, and getLimit returns the days.
     */
    public ImportMode getMode() {
        return type;
    }

    public ImportMode getImportMode() {
        return type;
    }

    public String getTemplate() {
        return template;
    }

    public String getPattern() {
        return template;
    }

    public String getAppendText() {
        return template;
    }

    public int getDays() {
        return days;
    }

    public int getLimit() {
        return days;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CatchupInfo))
            return false;
        CatchupInfo other = (CatchupInfo) o;
        // The template is compared with Objects.equals, so two null templates are equal; hashCode
        // hashes the same three fields, so equal objects hash alike.
        return type == other.type && days == other.days && Objects.equals(template, other.template);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, template, days);
    }

}
