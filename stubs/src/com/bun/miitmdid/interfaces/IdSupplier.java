package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA device-id SDK's supplier (not served here).
 */
public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();
}
