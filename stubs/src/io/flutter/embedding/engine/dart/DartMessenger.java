package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Flutter engine's messenger and for the Dart code at its other end (neither is in
 * this repo); one per engine. Platform handlers answer the calls Dart makes (invokeFromDart);
 * Dart handlers, set by the stand-in entry points, answer the platform's calls. A platform call
 * that no Dart handler takes is answered like an idle Dart UI (success, null) and kept, in order,
 * for the driver to print. Arguments are copied as Flutter's standard codec delivers them: whole
 * numbers as Integer (Long when too big), other numbers as Double, maps and lists as new ones.
 * Deliveries and replies come later on the main thread, as on a real engine.
 */
public final class DartMessenger implements BinaryMessenger {
    private static final Gson GSON = new Gson();
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override public void success(Object result) {}
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
        @Override public void notImplemented() {}
    };

    private final Map<String, MessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<String> receivedByDart = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodCall delivered = new MethodCall(call.method, codec(call.arguments));
        MethodChannel.Result safeReply = reply == null ? NO_REPLY : reply;
        MessageHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            receivedByDart.add(channel + " " + call.method + " " + GSON.toJson(delivered.arguments));
            // An unhandled call gets success(null) here; on a real engine, a call to a channel
            // with no Dart handler comes back as notImplemented.
            mainHandler.post(() -> safeReply.success(null));
        } else {
            // The Dart handler runs on the Android main thread, while real Dart code runs on the
            // engine's own UI thread, so slow work here holds up the main looper.
            mainHandler.post(() -> dart.onMessage(delivered, safeReply));
        }
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    /** The Dart side answers the platform's calls on the channel with this handler. */
    public void setDartHandler(String channel, MessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart calls the platform; with no platform handler Dart sees notImplemented. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodCall call = new MethodCall(method, codec(arguments));
        mainHandler.post(() -> {
            MessageHandler handler = platformHandlers.get(channel);
            if (handler == null) reply.notImplemented();
            else handler.onMessage(call, reply);
        });
    }

    /** The calls the idle Dart side got since the last take, as "channel method argumentsJson". */
    public List<String> takeReceivedByDart() {
        List<String> out = new ArrayList<>(receivedByDart);
        receivedByDart.removeAll(out);
        return out;
    }

    static Object codec(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Long) {
            long l = (Long) value;
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(codec(e.getKey()), codec(e.getValue()));
            return out;
        }
        // Any Iterable becomes a list here, whereas Flutter's standard codec takes only a List and
        // throws on other collections.
        if (value instanceof Iterable) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Iterable<?>) value) out.add(codec(o));
            return out;
        }
        // Every array becomes a list here; Flutter's codec sends byte, int, long and double arrays
        // as typed data instead.
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) out.add(codec(Array.get(value, i)));
            return out;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}
