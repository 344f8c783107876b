/*
 * Each method replaces a null tag with "WZLog" and a null message with "", sends them to the
 * native bridge, then writes to logcat only while debug is on. Every forwarding step catches
 * Throwable, so logging never throws. The return value is logcat's result, or 0 when debug is off
 * or logcat fails. Only the two warn methods also go to the error reporter.
 */
package com.example.qnjisuanqi;

/**
 * 日志封装：由调试开关控制输出，w 级别日志同时上报；每条日志都先经 NativeLogBridge 发给 Dart。
 * 使用方法：Log.d("TAG","message") / Log.w("TAG") 等，与 android.util.Log 类似。
 */
public final class Log {
    private Log() {}

    // 调试开关：默认关闭
    private static volatile boolean DEBUG;
    private static final String DEFAULT_TAG = "WZLog";

    public static void setDebug(boolean debug) { DEBUG = debug; }
    public static boolean isDebug() { return DEBUG; }

    public static int d(String tag, String msg) {
        String safeTag = tag != null ? tag : DEFAULT_TAG;
        String safeMsg = msg != null ? msg : "";
        // The bridge receives the message whether or not debug is on.
        try { NativeLogBridge.emit("debug", safeTag, safeMsg, null); } catch (Throwable ignored) {}
        if (!DEBUG) return 0;
        try { return android.util.Log.d(safeTag, safeMsg); }
        catch (Throwable ignored) { return 0; }
    }
    public static int i(String tag, String msg) {
        String safeTag = tag != null ? tag : DEFAULT_TAG;
        String safeMsg = msg != null ? msg : "";
        try { NativeLogBridge.emit("info", safeTag, safeMsg, null); } catch (Throwable ignored) {}
        if (!DEBUG) return 0;
        try { return android.util.Log.i(safeTag, safeMsg); }
        catch (Throwable ignored) { return 0; }
    }
    public static int w(String tag, String msg) {
        String safeTag = tag != null ? tag : DEFAULT_TAG;
        String safeMsg = msg != null ? msg : "";
        try { NativeLogBridge.emit("warn", safeTag, safeMsg, null); } catch (Throwable ignored) {}
        try { UmengReporter.reportError(safeTag, safeMsg, null); } catch (Throwable ignored) {}
        if (!DEBUG) return 0;
        try { return android.util.Log.w(safeTag, safeMsg); }
        catch (Throwable ignored) { return 0; }
    }
    /**
     * The throwable reaches only the reporter and logcat; the bridge gets null instead.
     */
    public static int w(String tag, String msg, Throwable tr) {
        String safeTag = tag != null ? tag : DEFAULT_TAG;
        String safeMsg = msg != null ? msg : "";
        try { NativeLogBridge.emit("warn", safeTag, safeMsg, null); } catch (Throwable ignored) {}
        try { UmengReporter.reportError(safeTag, safeMsg, tr); } catch (Throwable ignored) {}
        if (!DEBUG) return 0;
        try { return android.util.Log.w(safeTag, safeMsg, tr); }
        catch (Throwable ignored2) { return 0; }
    }
    public static int e(String tag, String msg) {
        String safeTag = tag != null ? tag : DEFAULT_TAG;
        String safeMsg = msg != null ? msg : "";
        try { NativeLogBridge.emit("error", safeTag, safeMsg, null); } catch (Throwable ignored) {}
        if (!DEBUG) return 0;
        try { return android.util.Log.e(safeTag, safeMsg); }
        catch (Throwable ignored) { return 0; }
    }
    /**
     * Unlike w, error methods do not send anything to the reporter.
     */
    public static int e(String tag, String msg, Throwable tr) {
        String safeTag = tag != null ? tag : DEFAULT_TAG;
        String safeMsg = msg != null ? msg : "";
        try { NativeLogBridge.emit("error", safeTag, safeMsg, null); } catch (Throwable ignored) {}
        if (!DEBUG) return 0;
        try { return android.util.Log.e(safeTag, safeMsg, tr); }
        catch (Throwable ignored) { return 0; }
    }

    // 携带默认 TAG 的快捷方法
    public static int d(String msg) { return d(DEFAULT_TAG, msg); }
    public static int i(String msg) { return i(DEFAULT_TAG, msg); }
    public static int w(String msg) { return w(DEFAULT_TAG, msg); }
    public static int e(String msg) { return e(DEFAULT_TAG, msg); }
}
