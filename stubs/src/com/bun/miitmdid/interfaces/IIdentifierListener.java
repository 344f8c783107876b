package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA device-id SDK's listener (not served here).
 */
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
