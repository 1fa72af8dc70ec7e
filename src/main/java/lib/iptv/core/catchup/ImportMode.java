package lib.iptv.core.catchup;

import java.util.Locale;

/**
 * Catch-up type of a playlist or channel. The code is what the database, intents, parcels and the
 * backup store, so codes never change. 0 means "none" in the backup and -1 "no source" in intents
 * and parcels, so every code is above 0.
 */
public enum ImportMode {
    AUTODETECT(1),
    DEFAULT(2),
    APPEND(3),
    SHIFT(4),
    FLUSSONIC(5),
    XTREAM_CODES(6);

    private final int code;

    ImportMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getId() {
        return code;
    }

    /**
     * Null for an unknown code.
     */
    public static ImportMode fromId(int code) {
        for (ImportMode mode : values()) {
            if (mode.code == code)
                return mode;
        }
        return null;
    }

    public static ImportMode fromValue(int code) {
        return fromId(code);
    }

    /**
     * Parses an M3U "catchup" attribute value; throws IllegalArgumentException for an unknown one.
     */
    public static ImportMode fromString(String value) {
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "default":
                return DEFAULT;
            case "append":
                return APPEND;
            case "shift":
                return SHIFT;
            case "flussonic":
            case "flussonic-hls":
            case "flussonic-ts":
            case "fs":
                return FLUSSONIC;
            case "xc":
                return XTREAM_CODES;
            default:
                throw new IllegalArgumentException("Unknown catchup type: " + value);
        }
    }
}
