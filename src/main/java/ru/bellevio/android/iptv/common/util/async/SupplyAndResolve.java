package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Supplier;

/**
 * Resolves with the supplier's result. A null result counts as unresolved for listeners added
 * afterwards.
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
        Supplier supplier = this.supplier;
        this.promise.resolve(supplier.get());
    }
}
