/*
 * Keeps one process-wide weak reference to a Flutter MethodChannel and forwards native events over
 * it. Recorder start and stop go out as cardRecorderStarted with true or false, session or rule
 * changes as onSessionChanged with a map, and token expiry as authTokenExpired with a source and a
 * message. setChannel must be called before any notify method has an effect. While unbound, after
 * being cleared with null, or once the channel is collected, each notify call returns without
 * sending, and every send swallows any Throwable.
 */
package com.example.qnjisuanqi;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件分发中心（EventDispatcher/Bus）
 * 统一通过 MethodChannel 向 Flutter 回调：
 * - 录制相关：cardRecorderStarted
 * - 规则/会话变更：onSessionChanged
 * - 登录失效：authTokenExpired
 */
public final class StartNotifyBridge {

    /**
     * Weak, so this static holder does not keep the channel alive; get() can return null after
     * collection, which each notify method treats like an unbound channel.
     */
    private static WeakReference<MethodChannel> sChannelRef;

    private StartNotifyBridge() {}

    /**
     * 绑定 MethodChannel，传入 null 时解除绑定。
     */
    public static void setChannel(MethodChannel channel) {
        sChannelRef = channel == null ? null : new WeakReference<>(channel);
    }

    /**
     * 通知开始录制。
     * 通过 Flutter MethodChannel 触发 cardRecorderStarted 回调。
     */
    public static void notifyStarted() {
        MethodChannel ch = sChannelRef != null ? sChannelRef.get() : null;
        if (ch == null) return;

        try {
            // Start and stop share this method name, so the Flutter side tells them apart only by
            // the boolean argument.
            ch.invokeMethod("cardRecorderStarted", true);
        } catch (Throwable ignore) {
            // 忽略异常，避免崩溃
        }
    }

    /**
     * 通知停止录制。
     * 通过 Flutter MethodChannel 触发 cardRecorderStarted 回调。
     */
    public static void notifyStopped() {
        MethodChannel ch = sChannelRef != null ? sChannelRef.get() : null;
        if (ch == null) return;

        try {
            ch.invokeMethod("cardRecorderStarted", false);
        } catch (Throwable ignore) {
            // 忽略异常，避免崩溃
        }
    }

    /**
     * 分发 session/规则等上下文变更。
     * Flutter 端统一由 onSessionChanged 处理。
     */
    public static void notifySessionChanged(Map<String, Object> payload) {
        MethodChannel ch = sChannelRef != null ? sChannelRef.get() : null;
        if (ch == null) return;
        // A null payload becomes an empty map, so the Flutter handler always gets a map; a
        // non-null payload is passed as is.
        Map<String, Object> args = payload == null ? new HashMap<>() : payload;
        try {
            ch.invokeMethod("onSessionChanged", args);
        } catch (Throwable ignore) {
            // 忽略异常，避免崩溃
        }
    }

    /**
     * 分发 token 失效事件，通知前端退出登录并提示重新登录。
     */
    public static void notifyAuthTokenExpired(String source, String message) {
        MethodChannel ch = sChannelRef != null ? sChannelRef.get() : null;
        if (ch == null) return;
        HashMap<String, Object> args = new HashMap<>();
        // Null source defaults to "native" and a null message to the built-in re-login prompt, so
        // both keys are always present.
        args.put("source", source == null ? "native" : source);
        args.put("message", message == null ? "登录已失效，请重新登录" : message);
        try {
            ch.invokeMethod("authTokenExpired", args);
        } catch (Throwable ignore) {
            // 忽略异常，避免崩溃
        }
    }
}
