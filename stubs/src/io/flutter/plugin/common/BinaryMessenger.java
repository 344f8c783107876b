package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is not in this repo). Messages stay
 * in the process as method calls instead of encoded bytes; DartMessenger is the one
 * implementation, with the Dart side on its other end.
 */
public interface BinaryMessenger {
    /** Sends a call from the platform to Dart on the channel; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Sets the platform handler for the calls Dart makes on the channel; null removes it. */
    void setMessageHandler(String channel, MessageHandler handler);

    interface MessageHandler {
        /**
         * Replies through a MethodChannel.Result rather than Flutter's byte-level reply.
         */
        void onMessage(MethodCall call, MethodChannel.Result reply);
    }
}
