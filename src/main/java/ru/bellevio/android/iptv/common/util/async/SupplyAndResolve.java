package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Supplier;

/**
 * Resolves with the supplier's result; a null result counts as resolved.
 */
public final class SupplyAndResolve implements Runnable {
    public final Supplier supplier;
    public final Promise promise;

    public SupplyAndResolve(Supplier supplier, Promise promise) {
        this.supplier = supplier;
        this.promise = promise;
    }

    @Override
    public final void run() {
        this.promise.resolve(supplier.get());
    }
}
