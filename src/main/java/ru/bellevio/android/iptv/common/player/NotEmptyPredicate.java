/*
 * A stateless null check shared through a single instance.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Predicate;

/** Lets every value through except null. */
public final class NotEmptyPredicate implements Predicate<Object> {
    public static final NotEmptyPredicate INSTANCE = new NotEmptyPredicate();

    /**
     * Private, so INSTANCE is the only object; the test keeps no state.
     */
    private NotEmptyPredicate() {
    }

    @Override
    public boolean test(Object value) {
        return value != null;
    }
}
