/*
 * Forwards native log events to Flutter's Dart side over an event stream. attach must be called
 * first with the engine's messenger; its handler stores the sink while Dart listens and clears it
 * on cancel. emit builds an event map with default values and delivers it on the main thread,
 * dropping it silently when nobody is listening.
 */
package com.example.qnjisuanqi;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public final class NativeLogBridge {
    private static final String CHANNEL = "com.example.native_logs";
    private static EventChannel eventChannel;
    /**
     * Volatile because emit may run on any thread while the stream handler callbacks write this
     * field.
     */
    private static volatile EventChannel.EventSink eventSink;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private NativeLogBridge() {}

    public static synchronized void attach(BinaryMessenger messenger) {
        if (messenger == null) return;
        // Calling attach again replaces the channel and its handler for this messenger.
        eventChannel = new EventChannel(messenger, CHANNEL);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    public static void emit(String level, String tag, String message, Map<String, Object> data) {
        // Read once into a local so that a cancel between the null check and the posted delivery
        // cannot leave the call with null.
        EventChannel.EventSink sink = eventSink;
        if (sink == null) return;
        Map<String, Object> event = new HashMap<>();
        event.put("level", level == null ? "info" : level);
        event.put("tag", tag == null ? "native" : tag);
        event.put("message", message == null ? "" : message);
        // Copied so that later changes to the caller's map do not alter the event already queued
        // for the main thread.
        event.put("data", data == null ? new HashMap<>() : new HashMap<>(data));
        // Sink calls are made on the main thread, and any exception from delivery is ignored.
        MAIN_HANDLER.post(() -> {
            try {
                sink.success(event);
            } catch (Throwable ignore) { }
        });
    }
}
