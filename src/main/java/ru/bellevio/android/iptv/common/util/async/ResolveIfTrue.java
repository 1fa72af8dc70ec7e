/*
 * Receives the Boolean from map's inner promise and, on true, resolves the target with the value
 * captured earlier. A null Boolean throws when unboxed.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class ResolveIfTrue implements Consumer {
    public final Promise promise;
    public final Object value;

    public ResolveIfTrue(Promise promise, Object value) {
        this.promise = promise;
        this.value = value;
    }

    @Override
    public final void accept(Object obj) {
        if (((Boolean) obj).booleanValue()) {
            promise.resolve(value);
        }
    }
}
