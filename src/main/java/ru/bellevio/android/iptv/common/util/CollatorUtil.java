/*
 * Turns a string into a locale-aware sort key: it keeps only letters and digits, collates them at
 * primary strength for the default locale, and encodes the collation bytes with KeyEncoder.
 * Collators are cached in static fields and rebuilt under a lock when the default locale changes.
 */
package ru.bellevio.android.iptv.common.util;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

import lib.codec.binary.text.KeyEncoder;

public class CollatorUtil {

    private static RuleBasedCollator collator;
    private static RuleBasedCollator secondaryCollator;
    private static final Object lock = new Object();
    private static Locale cachedLocale;

    public static String getSortKey(String string) {
        RuleBasedCollator collator;
        synchronized (lock) {
            Locale locale = Locale.getDefault();
            if (!locale.equals(cachedLocale)) {
                cachedLocale = locale;
                collator = CollatorUtil.collator = (RuleBasedCollator) RuleBasedCollator.getInstance(locale);
                // Primary strength compares base letters only, so case and accent differences
                // leave the key unchanged.
                collator.setStrength(Collator.PRIMARY);
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
                secondaryCollator = (RuleBasedCollator) Collator.getInstance(locale);
                secondaryCollator.setStrength(Collator.SECONDARY);
            } else {
                collator = CollatorUtil.collator;
            }
        }
        int j = 0;
        // A space is added only at the start or after a skipped character, so the output never
        // exceeds length + 1; for example, "a b" becomes " a b".
        char[] chars = new char[string.length() + 1];

        // Keep only letters and digits, each word preceded by a single space
        boolean lastSpace = true;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                if (lastSpace) {
                    chars[j++] = ' ';
                }
                chars[j++] = ch;
                lastSpace = false;
            } else {
                lastSpace = true;
            }
        }

        // Only the first j chars are collated; for example, "Hello, World!" is collated as " Hello
        // World".
        return KeyEncoder.encode(collator.getCollationKey(new String(chars, 0, j)).toByteArray(), true);
    }
}
