package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's EventChannel. Dart starts and stops the stream with "listen" and
 * "cancel" calls; each event goes to Dart as an "event" call on the channel.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (call, reply) -> {
            if ("listen".equals(call.method)) {
                // Events still reach Dart after cancel, whereas Flutter's sink drops them.
                handler.onListen(call.arguments, event -> messenger.send(name, new MethodCall("event", event), null));
                reply.success(null);
            } else if ("cancel".equals(call.method)) {
                // Succeeds even with no active stream, where Flutter replies with an error.
                handler.onCancel(call.arguments);
                reply.success(null);
            } else {
                reply.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
