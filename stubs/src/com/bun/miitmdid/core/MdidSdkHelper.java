package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA device-id SDK (not served here): the device is not supported.
 */
public class MdidSdkHelper {
    /** The SDK's code for a device it does not support; no callback follows it. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMs) {
    }

    /**
     * Always reports no support and never calls the listener, unlike the MSA SDK on supported
     * devices.
     */
    public static int InitSdk(Context context, boolean isLogEnabled, boolean getOaid, boolean getVaid,
                              boolean getAaid, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
