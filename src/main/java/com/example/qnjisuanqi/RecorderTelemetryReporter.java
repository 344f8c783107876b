/*
 * Sends recorder state and exception events to the event reporter after normalising their
 * parameters, and installs a process-wide uncaught-exception handler that reports a crash before
 * handing it on. Both report paths build a string map, fill blank dimensions with "unknown" and
 * merge caller extras. They then pass a signature of three dimensions through shouldSkip, which
 * keeps the last send time per event and signature in a shared map under its own lock. State
 * events are throttled only for a positive interval, while exception events use a 30 second
 * default for non-positive ones. appendServiceContext fills a caller's map with service and
 * capture-lifecycle readings, for use as extras.
 */
package com.example.qnjisuanqi;

import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生 recorder 方案统一异常/状态埋点。
 * 负责：
 * 1) 全局崩溃兜底；
 * 2) 录屏/服务关键状态上报；
 * 3) 统一节流，避免日志风暴。
 */
public final class RecorderTelemetryReporter {

    // 异常事件未指定节流间隔时使用的默认最小上报间隔。
    private static final long DEFAULT_THROTTLE_MS = 30_000L;
    private static final String EXCEPTION_EVENT_ID = "native_recorder_exception";
    private static final String STATE_EVENT_ID = "native_recorder_state";
    /**
     * Last send time in ms per "eventId|signature" key; entries are only added or overwritten, and
     * only shouldSkip touches this map, inside a lock on it.
     */
    private static final Map<String, Long> LAST_REPORT_AT_MS = new HashMap<>();

    /**
     * Read and written only inside the class lock in installCrashHandler, so two racing first
     * calls still install one handler.
     */
    private static volatile boolean crashHandlerInstalled = false;

    private RecorderTelemetryReporter() {
    }

    /**
     * 安装应用级崩溃兜底：先上报崩溃，再交给原有处理器；没有原有处理器时结束进程。
     * 重复调用只安装一次。
     */
    public static void installCrashHandler() {
        synchronized (RecorderTelemetryReporter.class) {
            if (crashHandlerInstalled) {
                return;
            }
            // Captured once at install time so the new handler can chain to whatever was
            // registered before it.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    Map<String, String> extras = new HashMap<>();
                    extras.put("thread", thread == null ? "unknown" : safeValue(thread.getName()));
                    // True only when the crashing thread is the main looper's thread.
                    extras.put("isMainThread", String.valueOf(
                            Looper.getMainLooper() != null
                                    && thread == Looper.getMainLooper().getThread()));
                    // A throttle of 0 here still means the 30 s default, because reportException
                    // replaces non-positive values, so a second crash with the same three
                    // dimensions within 30 s is not reported.
                    reportException(
                            "app_crash",
                            "uncaught_exception",
                            "fatal_crash",
                            throwable == null ? "uncaught throwable is null" : safeValue(throwable.toString()),
                            throwable,
                            extras,
                            0L);
                } catch (Throwable ignored) {
                    // 上报失败不影响后续崩溃处理
                }
                // Chaining runs after the report attempt even if reporting threw; with no earlier
                // handler the process is killed directly.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                } else {
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            });
            crashHandlerInstalled = true;
        }
    }

    /**
     * 上报一条原生录屏相关状态事件，不节流。
     */
    public static void reportState(String stage, String status, String reason, Map<String, String> extras) {
        reportState(stage, status, reason, extras, 0L);
    }

    /**
     * 上报一条原生录屏相关状态事件；throttleMs 大于 0 时按 stage|status|reason 节流。
     */
    public static void reportState(String stage,
                                   String status,
                                   String reason,
                                   Map<String, String> extras,
                                   long throttleMs) {
        Map<String, String> params = new HashMap<>();
        // Blank or whitespace-only dimensions become "unknown"; e.g. stage "  " is trimmed to ""
        // and replaced, so it shares a throttle key with a null stage.
        params.put("stage", safeDimension(stage, "unknown"));
        params.put("status", safeDimension(status, "unknown"));
        params.put("reason", safeDimension(reason, "unknown"));
        // Extras are merged before the signature is read, so an extra keyed stage, status or
        // reason replaces that dimension in both the event and the throttle key.
        putExtras(params, extras);
        if (shouldSkip(STATE_EVENT_ID,
                params.get("stage") + "|" + params.get("status") + "|" + params.get("reason"),
                throttleMs)) {
            return;
        }
        UmengReporter.reportEvent(STATE_EVENT_ID, params);
    }

    /**
     * 上报一条异常事件；throttleMs 不大于 0 时使用默认节流间隔。
     */
    public static void reportException(String component,
                                       String operation,
                                       String reason,
                                       String message,
                                       Throwable throwable,
                                       Map<String, String> extras,
                                       long throttleMs) {
        Map<String, String> params = new HashMap<>();
        params.put("component", safeDimension(component, "unknown"));
        params.put("operation", safeDimension(operation, "unknown"));
        params.put("reason", safeDimension(reason, "unknown"));
        // detail keeps the raw message with no trimming; null becomes an empty string.
        params.put("detail", safeValue(message));
        if (throwable != null) {
            params.put("exceptionType", safeValue(throwable.getClass().getSimpleName()));
            // String.valueOf turns a null message into the text "null" rather than an empty value.
            params.put("exceptionMsg", safeValue(String.valueOf(throwable.getMessage())));
        }
        putExtras(params, extras);

        // Example: passing 0 or -5 gives 30000 ms; passing 5000 keeps 5000 ms.
        final long effectiveThrottleMs = throttleMs <= 0L ? DEFAULT_THROTTLE_MS : throttleMs;
        if (shouldSkip(EXCEPTION_EVENT_ID,
                params.get("component") + "|" + params.get("operation") + "|" + params.get("reason"),
                effectiveThrottleMs)) {
            return;
        }
        UmengReporter.reportEvent(EXCEPTION_EVENT_ID, params);
    }

    /**
     * 把悬浮窗服务与录屏生命周期的上下文信息补充到参数中，单项读取失败则跳过该项。
     */
    public static void appendServiceContext(Map<String, String> params, NewFloatingWindowService service) {
        if (params == null) {
            return;
        }
        if (service == null) {
            return;
        }
        // Each reading has its own try, so one failing getter drops only its own key while the
        // rest are still added.
        try {
            params.put("runtimeMs", String.valueOf(service.getServiceRuntimeMsForScreenCaptureMonitor()));
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            params.put("appForeground", String.valueOf(service.isAppInForegroundForScreenCaptureMonitor()));
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            params.put("screenCaptureSnapshot", safeValue(service.getScreenCaptureStateSnapshotForTelemetry()));
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            params.put("gameLocalId", safeValue(service.getCurrentGameLocalId()));
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            params.put("showAi", String.valueOf(SessionManager.showAIVisible()));
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            params.put("screenMode", safeValue(String.valueOf(SessionManager.screenModeSafe())));
        } catch (Throwable ignored) {
            // ignore
        }
        // Phase and snapshot share one try, so if reading the phase name throws, the snapshot key
        // is skipped too.
        try {
            params.put("screenCapturePhase", safeValue(ScreenCaptureLifecycleStore.currentPhaseName()));
            params.put("screenCaptureLifecycle", safeValue(ScreenCaptureLifecycleStore.snapshot()));
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * 按事件与指纹节流：在间隔内重复上报时返回 true，否则记录本次时间并返回 false。
     */
    private static boolean shouldSkip(String eventId, String signatureKey, long throttleMs) {
        // A non-positive interval disables throttling and records no time, so such a call never
        // causes a later throttled call for the same key to be skipped.
        if (throttleMs <= 0L) {
            return false;
        }
        long now = System.currentTimeMillis();
        synchronized (LAST_REPORT_AT_MS) {
            String key = safeValue(eventId) + "|" + safeValue(signatureKey);
            Long last = LAST_REPORT_AT_MS.get(key);
            // Example with 30000 ms: a send at t=1000 stores 1000; a call at t=20000 is skipped
            // (19000 < 30000) without updating the time; a call at t=31000 passes because 30000 is
            // not below the interval, and stores 31000.
            if (last != null && now - last < throttleMs) {
                return true;
            }
            LAST_REPORT_AT_MS.put(key, now);
            return false;
        }
    }

    /**
     * 把附加信息写入目标参数，跳过空键。
     */
    private static void putExtras(Map<String, String> target, Map<String, String> extras) {
        // Skips the merge entirely for a null target, null extras or an empty map.
        if (target == null || extras == null || extras.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            // Entries with a null or empty key are dropped; null values are kept as empty strings.
            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            target.put(entry.getKey(), safeValue(entry.getValue()));
        }
    }

    /**
     * Trims before testing for emptiness and returns the trimmed text, so surrounding spaces do
     * not reach a dimension.
     */
    private static String safeDimension(String raw, String defaultValue) {
        String value = safeValue(raw).trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Maps null to empty without trimming; used for free-text values and for both parts of the
     * throttle key.
     */
    private static String safeValue(String raw) {
        return raw == null ? "" : raw;
    }
}
