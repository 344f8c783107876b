package io.flutter.embedding.engine.dart;

/**
 * Stand-in for the Dart entry point calc_entry (the Dart code is not in this repo): the headless
 * side that answers "calculate" on com.example/flutter_service.
 */
final class CalcEntry {
    static final String CHANNEL = "com.example/flutter_service";

    private CalcEntry() {
    }

    static void main(DartMessenger messenger) {
        messenger.setDartHandler(CHANNEL, (call, reply) -> reply.notImplemented());
    }
}
