/*
 * Listener behind Promise.map. The function must return a promise of Boolean, and the target
 * resolves with the original input, not the Boolean, once that promise yields true. On false, the
 * target never resolves.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

public final class ApplyAndChain implements Consumer {
    public final Function function;
    public final Promise promise;

    public ApplyAndChain(Function function, Promise promise) {
        this.function = function;
        this.promise = promise;
    }

    @Override
    public final void accept(Object obj) {
        ((Promise) function.apply(obj)).addListener(new ResolveIfTrue(promise, obj));
    }
}
