package com.example.qnjisuanqi;

import java.util.function.Supplier;

/**
 * Calls the supplier once per thread, on the first get() or after remove().
 */
public final class SupplierThreadLocal<V> extends ThreadLocal<V> {
    public final Supplier<? extends V> initialValueSupplier;

    public SupplierThreadLocal(Supplier<? extends V> initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }

    @Override
    protected V initialValue() {
        return initialValueSupplier.get();
    }
}
