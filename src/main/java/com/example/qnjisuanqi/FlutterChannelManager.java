/*
 * Bridges native code and a Dart entrypoint running in a cached Flutter engine over two method
 * channels. ensureReady reuses the engine cached under "calc_engine" or starts and caches one,
 * then binds one channel that answers token reads, token updates and a stop request, and another
 * that forwards render-state maps to a registered callback. calculate, invokeMethodNoResult,
 * invokeAiRuntime and bindAiRuntimeRenderCallback each call ensureReady first, so a failed start
 * is retried on the next call. calculate checks the engine permit, builds a payload from its
 * arguments plus session values and relays the Dart reply to a callback.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.example.qnjisuanqi.auth.AnalysisAuthManager;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

/**
 * 统一管理 Flutter MethodChannel 与预热 Engine。
 */
public class FlutterChannelManager {

    /**
     * Both channel names must match the ones the Dart side registers; with no Dart handler, each
     * call ends in notImplemented.
     */
    private static final String CHANNEL = "com.example/flutter_service";
    private static final String AI_RUNTIME_CHANNEL = "com.example.ai_runtime";
    private static final String TAG = "calc_entry";

    /**
     * volatile is what makes the double-checked lock in getInstance work, so another thread never
     * sees a partly built instance.
     */
    private static volatile FlutterChannelManager sInstance;

    /**
     * Holds either the engine found in FlutterEngineCache or one created in ensureReady; destroy
     * drops only this reference, never the cache entry.
     */
    private FlutterEngine flutterEngine;
    /**
     * A null channel means "not bound"; ensureReady's early return and isReady both key off this
     * and aiRuntimeChannel together.
     */
    private MethodChannel methodChannel;
    private MethodChannel aiRuntimeChannel;
    private final Context appContext;
    /**
     * Bound to the main looper so invokeAiRuntime can move channel calls onto the main thread when
     * called from elsewhere.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by bindAiRuntimeRenderCallback; while null, render-state calls are still
     * acknowledged but their data is dropped.
     */
    private AiRuntimeRenderCallback aiRuntimeRenderCallback;

    /**
     * Keeps the application context rather than the one passed in, so handing over an Activity
     * does not keep that Activity referenced.
     */
    public FlutterChannelManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first call creates the instance and uses its context; later calls ignore the
     * argument. Any Throwable from the first ensureReady is swallowed, so the caller always gets a
     * non-null instance, possibly with unbound channels (isReady false).
     */
    public static FlutterChannelManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FlutterChannelManager.class) {
                if (sInstance == null) {
                    sInstance = new FlutterChannelManager(context);
                    // 初始化失败时仍返回实例
                    try {
                        sInstance.ensureReady();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Synchronized on the instance so concurrent callers cannot create two engines or bind a
     * channel twice. When engine creation fails it logs and returns with the channels still null,
     * and every caller then takes its own "channel null" path.
     */
    public synchronized void ensureReady() {
        if (methodChannel != null && aiRuntimeChannel != null) return;
        FlutterEngine engine = FlutterEngineCache.getInstance().get("calc_engine");
        flutterEngine = engine;
        // flutterEngine was already set from the cache lookup above, so a cached engine skips
        // creation and goes straight to channel binding.
        if (engine == null) {
            try {
                engine = new FlutterEngine(appContext);
                // Plugin registration failures are ignored so the Dart entrypoint still runs
                // without plugins.
                try { GeneratedPluginRegistrant.registerWith(engine); } catch (Throwable ignored) {}
                String bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath();
                DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(bundlePath, "calc_entry");
                engine.getDartExecutor().executeDartEntrypoint(entrypoint);
                // Cached only after the entrypoint starts, so any later lookup of "calc_engine"
                // gets an engine already running Dart code.
                FlutterEngineCache.getInstance().put("calc_engine", engine);
                flutterEngine = engine;
                Log.e(TAG, "calc_engine created and cached by ensureReady");
            } catch (Throwable t) {
                Log.w(TAG, "ensureReady create engine fail: " + t.getMessage());
                return;
            }
        }
        if (methodChannel == null) {
            methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
            // Handlers run on the main thread; each branch replies exactly once through success,
            // error or notImplemented and then returns, because a method call may be answered only
            // once.
            methodChannel.setMethodCallHandler((call, result) -> {
                // 处理 Flutter 侧查询：获取当前 access token
                if ("getAccessToken".equals(call.method)) {
                    try {
                        String token = SessionManager.INSTANCE.accessToken();
                        result.success(token);
                    } catch (Throwable t) {
                        result.error("get_access_token_failed", t.getMessage(), null);
                    }
                    return;
                }
                // 处理 Flutter 侧主动下发的 accessToken
                if ("updateAccessToken".equals(call.method)) {
                    try {
                        Object args = call.arguments;
                        // A missing or non-String accessToken is stored as an empty string;
                        // arguments that are not a Map store nothing but still reply true.
                        if (args instanceof Map) {
                            Object token = ((Map<?, ?>) args).get("accessToken");
                            String v = token instanceof String ? (String) token : "";
                            SessionManager.INSTANCE.setAccessToken(v);
                        }
                        result.success(true);
                    } catch (Throwable t) {
                        result.error("update_access_token_failed", t.getMessage(), null);
                    }
                    return;
                }
                // 处理 Flutter 侧要求停止出牌记录相关流程
                if ("stopCardRecorder".equals(call.method)) {
                    try {
                        // 停止悬浮窗服务
                        Intent svc = new Intent(appContext, NewFloatingWindowService.class);
                        // stopService only requests the stop; the permit clearing below runs right
                        // away and does not wait for the service to finish.
                        appContext.stopService(svc);

                        AnalysisAuthManager.clear();

                        result.success(true);
                    } catch (Throwable t) {
                        result.error("stop_failed", t.getMessage(), null);
                    }
                    return;
                }
                result.notImplemented();
            });
        }
        if (aiRuntimeChannel == null) {
            aiRuntimeChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), AI_RUNTIME_CHANNEL);
            // Only aiRuntime.renderState is recognised; it always replies success(null), even with
            // no callback or non-Map arguments, so the Dart side never gets an error for a dropped
            // state.
            aiRuntimeChannel.setMethodCallHandler((call, result) -> {
                if ("aiRuntime.renderState".equals(call.method)) {
                    if (aiRuntimeRenderCallback != null && call.arguments instanceof Map) {
                        aiRuntimeRenderCallback.onRenderState(castMap(call.arguments));
                    }
                    result.success(null);
                    return;
                }
                result.notImplemented();
            });
        }
        // Logging identity hash codes lets logs show whether different components bound to the
        // same engine and messenger instance.
        try {
            Log.e(TAG, "MethodChannel bound: engine=" + System.identityHashCode(flutterEngine) + ", messenger=" + System.identityHashCode(flutterEngine.getDartExecutor().getBinaryMessenger()));
        } catch (Throwable ignored) {}
    }

    public boolean isReady() {
        return methodChannel != null && aiRuntimeChannel != null;
    }

    public void calculate(int width, int height, Object gameDataObj, Object playersObj, String requestId, FlutterCalculateCallback callback) {
        ensureReady();
        // The permit check runs before the channel check, so a denied permit reports
        // AUTH_ENGINE_DENIED even when the engine never started.
        if (SessionManager.requireAnalysisAuthSafe() && !AnalysisAuthManager.canUseEngine(appContext)) {
            RecorderTelemetryReporter.reportState("calculate", "blocked", "auth_denied", null, 30000L);
            if (callback != null) callback.onError("AUTH_ENGINE_DENIED", "engine permit invalid or expired", null);
            return;
        }
        if (methodChannel == null) {
            RecorderTelemetryReporter.reportException(
                    "flutter_channel",
                    "calculate",
                    "channel_unavailable",
                    "MethodChannel not initialized",
                    null,
                    null,
                    30_000L
            );
            if (callback != null) {
                callback.onError("INIT_ERROR", "MethodChannel not initialized", null);
            }
            return;
        }
        // Keys: gameDataObj goes under "gamedatas" and playersObj under "gamedata".
        Map<String, Object> payload = new HashMap<>();
        payload.put("width", width);
        payload.put("height", height);
        payload.put("gamedatas", gameDataObj);
        payload.put("gamedata", playersObj);
        // 运行时可配置参数：从 SessionManager 读取并注入到调用参数中
        try {
            String runtimeGamekey = SessionManager.gameKeyRuntimeSafe();
            String maxCardCounts = SessionManager.maxCardCountsSafe();
            int manualReset = SessionManager.manualResetSafe();
            String screenType = null;
            try { screenType = SessionManager.INSTANCE.screenType(); } catch (Throwable ignored) {}
            if (runtimeGamekey != null) payload.put("gamekey", runtimeGamekey);
            if (maxCardCounts != null) payload.put("maxcardcounts", maxCardCounts);
            payload.put("manualReset", manualReset);
            if (screenType != null) payload.put("screenType", screenType);
        } catch (Throwable t) {
            RecorderTelemetryReporter.reportException(
                    "flutter_channel",
                    "collect_runtime_params",
                    "runtime_param_collect_failed",
                    "collect runtime params failed before calculate",
                    t,
                    null,
                    30_000L
            );
        }
        // The reply arrives later on the main thread; all three outcomes reach the callback, with
        // notImplemented turned into a NOT_IMPLEMENTED error.
        methodChannel.invokeMethod("calculate", payload, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.e(TAG, "calculate error code=" + errorCode + " msg=" + errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage, errorDetails);
                }
            }

            @Override
            public void notImplemented() {
                Log.e(TAG, "NOT_IMPLEMENTED: calculate method not implemented on Flutter side");
                if (callback != null) {
                    callback.onError("NOT_IMPLEMENTED", "Method not implemented on Flutter side", null);
                }
            }
        });
    }

    /**
     * Only methodChannel is cleared, so isReady turns false. The next ensureReady takes the cached
     * engine and rebinds methodChannel, while the existing aiRuntimeChannel stays bound to the
     * engine it was made with.
     */
    public void destroy() {
        if (flutterEngine != null) {
            // 不移除引擎缓存，仅释放当前引用
            flutterEngine = null;
            methodChannel = null;
        }
    }

    // 用于向 Flutter 发送不需要回执的方法调用
    public void invokeMethodNoResult(String method, Map<String, Object> args) {
        ensureReady();
        if (methodChannel == null) return;
        try {
            methodChannel.invokeMethod(method, args);
        } catch (Exception e) {
            Log.w(TAG, "invokeMethodNoResult failed", e);
        }
    }

    /**
     * The channel is bound before the callback is stored; passing null stops render-state
     * forwarding.
     */
    public void bindAiRuntimeRenderCallback(AiRuntimeRenderCallback callback) {
        ensureReady();
        aiRuntimeRenderCallback = callback;
    }

    public void invokeAiRuntime(String method, Map<String, Object> args) {
        ensureReady();
        // With no channel, the method name is reported (null becomes "") and nothing is sent.
        if (aiRuntimeChannel == null) {
            Map<String, String> params = new HashMap<>();
            params.put("method", method == null ? "" : method);
            RecorderTelemetryReporter.reportException(
                    "flutter_channel",
                    "invoke_ai_runtime",
                    "channel_unavailable",
                    "AI runtime channel not initialized",
                    null,
                    params,
                    30_000L
            );
            return;
        }
        Runnable task = () -> {
            try {
                aiRuntimeChannel.invokeMethod(method, args);
            } catch (Exception e) {
                Map<String, String> params = new HashMap<>();
                params.put("method", method == null ? "" : method);
                RecorderTelemetryReporter.reportException(
                        "flutter_channel",
                        "invoke_ai_runtime",
                        "invoke_failed",
                        "invoke AI runtime method failed",
                        e,
                        params,
                        30_000L
                );
            }
        };
        // Channel calls must be made on the platform main thread, so a call from another thread is
        // posted and sent later rather than before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Non-Map input yields an empty map. Null keys are dropped and other keys go through
     * String.valueOf, so keys 1 and "1" become one entry, and whichever the iteration visits last
     * wins.
     */
    private Map<String, Object> castMap(Object value) {
        if (!(value instanceof Map<?, ?>)) return new HashMap<>();
        Map<?, ?> raw = (Map<?, ?>) value;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (entry.getKey() == null) continue;
            out.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return out;
    }

    /**
     * Called on the main thread from the channel handler, with the string-keyed copy made by
     * castMap.
     */
    public interface AiRuntimeRenderCallback {
        void onRenderState(Map<String, Object> state);
    }

    /**
     * onError defaults to doing nothing, so an implementation that overrides only onSuccess
     * silently drops permit, init and Dart-side errors.
     */
    public interface FlutterCalculateCallback {
        void onSuccess(Object result);
        default void onError(String errorCode, String errorMessage, Object errorDetails) {
        }
    }
}
