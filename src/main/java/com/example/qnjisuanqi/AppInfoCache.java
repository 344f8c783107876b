/*
 * Process-wide static snapshot of package name, version, install times, the UMeng key and the
 * debug flag, filled once by init from PackageManager and manifest meta-data. Every public getter
 * calls ensure, so any read before init throws IllegalStateException. The device UUID is loaded
 * lazily from SharedPreferences, compared with DeviceIdUtils, and written back when it changed.
 * logDebugInfo prints the whole snapshot for start-up checks.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.example.qnjisuanqi.channel.ChannelManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 应用基础数据缓存
 *
 * - 可重复读取的常量缓存
 * - 本地设备信息快照（只保留 UUID）
 * - 友盟 Key 统一读取点
 * - Debug/渠道信息统一获取
 */
public final class AppInfoCache {
    // ---- SP Keys ----
    private static final String PREF_NAME = "app_info_cache";
    /**
     * SharedPreferences key under PREF_NAME that holds the last known device id.
     */
    private static final String KEY_DEVICE_UUID = "device_uuid";

    // Manifest meta-data
    private static final String META_IS_DEBUG = "IS_DEBUG";

    /**
     * Only the application context is stored, because init calls getApplicationContext, so this
     * static field never holds an Activity.
     */
    private static Context appCtx;

    // --- 包与版本 ---
    private static String packageName;
    private static String versionName = "";

    // --- 时间戳（毫秒）---
    private static long firstInstallTime = 0L;
    private static long lastUpdateTime = 0L;

    // --- 友盟 ---
    private static String umengKey = "";

    // --- 本地设备信息快照 ---
    private static String deviceUUID = "";

    // --- 调试开关 ---
    private static volatile boolean inited = false;
    /**
     * Stays false when the IS_DEBUG meta-data is missing or cannot be read.
     */
    private static boolean isDebug = false;

    private AppInfoCache() {
    }

    /** 必须在 Application.onCreate() 调用 */
    public static void init(Context context) {
        // Double-checked locking: the volatile inited lets the fast path skip the lock, and the
        // second check inside stops two threads from both filling the fields.
        if (inited) return;
        synchronized (AppInfoCache.class) {
            if (inited) return;
            appCtx = context.getApplicationContext();
            packageName = appCtx.getPackageName();

            PackageManager pm = appCtx.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                // A failed lookup leaves versionName empty and both times at 0, which logDebugInfo
                // prints as blank dates.
                versionName = pi.versionName != null ? pi.versionName : "";
                firstInstallTime = pi.firstInstallTime;
                lastUpdateTime = pi.lastUpdateTime;
            } catch (Exception ignored) {}

            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    umengKey = valueOrEmpty(ai.metaData.getString("UMENG_APPKEY"));
                    try {
                        Object dbg = ai.metaData.get(META_IS_DEBUG);
                        if (dbg != null) {
                            if (dbg instanceof Boolean) {
                                isDebug = (Boolean) dbg;
                            } else {
                                String s = String.valueOf(dbg).trim();
                                // Values that are not Boolean are compared as trimmed text: "TRUE"
                                // or "1" turn debug on, and anything else, such as "yes" or "0",
                                // turns it off.
                                isDebug = "true".equalsIgnoreCase(s) || "1".equals(s);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Exception ignored) {}

            // Set last, after every field, so a reader that passes the volatile check sees them
            // filled.
            inited = true;
        }
    }

    public static Context getAppContext() {
        return appCtx;
    }

    /** 是否调试包（由 manifest META DATA 控制，否则为 false） */
    public static boolean isDebug() {
        ensure();
        return isDebug;
    }

    private static String valueOrEmpty(String s) {
        if (s == null) return "";
        String k = s.trim();
        // The literal text null in any case also counts as empty, so "  NULL " becomes "".
        if ("null".equalsIgnoreCase(k)) return "";
        return k;
    }

    private static void ensure() {
        if (!inited) throw new IllegalStateException("AppInfoCache not initialized. Call AppInfoCache.init() in Application.onCreate().");
    }

    // ======= 对外读取&按需刷新 =======

    /** 应用包名 */
    public static String getPackageName() {
        ensure();
        return packageName;
    }

    /** 当前版本名 */
    public static String getVersionName() {
        ensure();
        return versionName;
    }

    /** 首次安装时间（毫秒） */
    public static long getFirstInstallTime() {
        ensure();
        return firstInstallTime;
    }

    /** 最后更新时间（毫秒） */
    public static long getLastUpdateTime() {
        ensure();
        return lastUpdateTime;
    }

    /** 友盟 Key（只在此读取变量表，避免全局散落） */
    public static String getUmengKey() {
        ensure();
        return umengKey;
    }

    /** 设备UUID；首次惰性加载 */
    public static String getDeviceUUID() {
        ensure();
        // Only an empty value triggers a load, so while no id can be found every call tries again.
        if (deviceUUID.isEmpty()) {
            ensureDeviceUUIDLoaded();
        }
        return deviceUUID;
    }

    /** 强制刷新设备UUID为最新值 */
    public static void refreshDeviceUUID() {
        ensure();
        // force reads and compares again even when a value is already in memory.
        ensureDeviceUUIDLoaded(true);
    }

    /**
     * 默认按需加载；当最新获取的UUID与缓存不一致时自动更新并覆盖本地值。
     */
    private static void ensureDeviceUUIDLoaded() {
        ensureDeviceUUIDLoaded(false);
    }

    /**
     * A static synchronized method locks AppInfoCache.class, the same lock init uses, so a load
     * never overlaps init.
     */
    private static synchronized void ensureDeviceUUIDLoaded(boolean force) {
        if (!force && !deviceUUID.isEmpty()) return;
        Context ctx = appCtx;
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String cached = valueOrEmpty(sp.getString(KEY_DEVICE_UUID, ""));
            // 每次都尝试获取最新 UUID
            String latest = valueOrEmpty(DeviceIdUtils.getDeviceId(appCtx));

            // Cases: nothing stored and latest "B" stores and keeps B; stored "A" and latest "B"
            // overwrites with B; stored "A" and latest empty keeps A; both empty writes "" and
            // leaves the id empty.
            if (cached.isEmpty()) {
                // 首次写入
                sp.edit().putString(KEY_DEVICE_UUID, latest).apply();
                deviceUUID = latest;
            } else if (!cached.equals(latest) && !latest.isEmpty()) {
                // 缓存与最新值不一致 -> 覆盖
                sp.edit().putString(KEY_DEVICE_UUID, latest).apply();
                deviceUUID = latest;
            } else {
                // 相同就用缓存（或最新为空时保留旧缓存）
                deviceUUID = cached;
            }
        } catch (Throwable ignored) {
        }
    }

    /** Debug 输出快照 */
    public static void logDebugInfo(Context ctx) {
        ensure();
        String channel = ChannelManager.getChannel(ctx);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Times of 0, from a failed lookup, print as empty strings instead of the epoch date.
        String firstInstallStr = firstInstallTime > 0 ? sdf.format(new Date(firstInstallTime)) : "";
        String lastUpdateStr = lastUpdateTime > 0 ? sdf.format(new Date(lastUpdateTime)) : "";

        // deviceUUID is printed as it is in memory, so it is empty unless a UUID load has already
        // run.
        Log.e("AppInit", "ts=" + System.currentTimeMillis()
                + ", package=" + packageName
                + ", version=" + versionName
                + ", channel=" + channel
                + ", umengKey=" + umengKey
                + ", deviceUUID=" + deviceUUID
                + ", isDebug=" + isDebug
                + ", firstInstall=" + firstInstallStr
                + ", lastUpdate=" + lastUpdateStr
                + ", sdkInt=" + Build.VERSION.SDK_INT
                + ", abi=" + (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : ""));
    }
}
