/*
 * Listener behind Promise.filter. It resolves the target with the value only when the predicate
 * accepts it; otherwise the target stays pending.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;
import androidx.core.util.Predicate;

public final class ResolveIfMatches implements Consumer {
    public final Predicate predicate;
    public final Promise promise;

    public ResolveIfMatches(Predicate predicate, Promise promise) {
        this.predicate = predicate;
        this.promise = promise;
    }

    @Override
    public final void accept(Object obj) {
        if (predicate.test(obj)) {
            promise.resolve(obj);
        }
    }
}
