/*
 * Passes any value, null included, into the target's resolve. ChainTask and flatMap use it.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class ResolveConsumer implements Consumer {
    public final Promise promise;

    public ResolveConsumer(Promise promise) {
        this.promise = promise;
    }

    @Override
    public final void accept(Object obj) {
        this.promise.resolve(obj);
    }
}
