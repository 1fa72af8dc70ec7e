/*
 * Singleton Play services Predicate that accepts every object; INSTANCE is the only instance
 * because the constructor is private.
 */
package ru.bellevio.android.iptv.common.player;

public final class AlwaysTruePredicate implements com.google.android.gms.common.util.Predicate {
    public static final AlwaysTruePredicate INSTANCE = new AlwaysTruePredicate();

    private AlwaysTruePredicate() {
    }

    @Override
    public final boolean apply(Object o) {
        return true;
    }
}
