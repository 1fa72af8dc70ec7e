/*
 * Listener behind Promise.transform. It applies the function synchronously on the resolving thread
 * and resolves the target with the result, which may be null.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

public final class ApplyAndResolve implements Consumer {
    public final Function function;
    public final Promise promise;

    public ApplyAndResolve(Function function, Promise promise) {
        this.function = function;
        this.promise = promise;
    }

    @Override
    public final void accept(Object obj) {
        this.promise.resolve(function.apply(obj));
    }
}
