/*
 * Returns the device's ANDROID_ID by reading Settings.Secure through the given context's content
 * resolver.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识工具类
 * 用于获取设备标识符（ANDROID_ID）
 */
public class DeviceIdUtils {
    private static final String PREFS_FILE = "device_id_prefs";
    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * 获取Android设备ANDROID_ID
     */
    public static String getDeviceId(Context context) {
       // The context must be non-null, since its content resolver is dereferenced directly.
       return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
