package com.umeng.commonsdk;

import android.content.Context;

import stubs.SdkCalls;

/**
 * Stand-in for Umeng's UMConfigure (the SDK is not served here): records its setup calls.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appkey, String channel) {
        SdkCalls.add("UMConfigure.preInit " + appkey + " " + channel);
    }

    /**
     * The push secret and context are dropped here, while Umeng's init uses them.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        SdkCalls.add("UMConfigure.init " + appkey + " " + channel + " " + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
        SdkCalls.add("UMConfigure.setLogEnabled " + enabled);
    }
}
