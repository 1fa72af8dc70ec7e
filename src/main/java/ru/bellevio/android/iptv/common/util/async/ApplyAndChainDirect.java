/*
 * Listener behind Promise.flatMap. The function returns another promise, and the target resolves
 * with whatever that promise resolves with. If the inner promise already holds a value, the target
 * resolves at once on this thread.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

public final class ApplyAndChainDirect implements Consumer {
    public final Function function;
    public final Promise promise;

    public ApplyAndChainDirect(Function function, Promise promise) {
        this.function = function;
        this.promise = promise;
    }

    @Override
    public final void accept(Object obj) {
        Promise result = (Promise) function.apply(obj);
        result.addListener(new ResolveConsumer(promise));
    }
}
