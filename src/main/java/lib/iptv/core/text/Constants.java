/*
 * Shares one zero-length string array under two names, plus a null-or-empty test for text.
 */
package lib.iptv.core.text;

/**
 * Shared empty values and text checks.
 */
public final class Constants {

    public static final String[] EMPTY_STRINGS = new String[0];
    public static final String[] NO_EXTRAS = EMPTY_STRINGS;

    private Constants() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
